/*
 * Names one implementation class of an interface and hands out a single lazily created instance of
 * it. query first screens a non-empty argument against glob filters, then loads the class through
 * the caller's class loader and creates the instance once via createMethod, caching it for later
 * calls. preload only loads the class. Load failures are printed and rethrown as RuntimeException
 * unless Env.suppressReflectionException is set, in which case query returns null.
 */
package com.tencent.common.manifest;

import com.tencent.common.manifest.annotation.CreateMethod;

public class Implementation implements IPreLoadable  {

	protected Class<?> loadedClass = null;

	final String interfaceName;

	public final String[] hint;

	final ClassLoader classLoader;
	private final String implClassName;
	private final CreateMethod createMethod;

	protected volatile Object instance = null;

	public Implementation(Class<?> caller, String formalName, CreateMethod createMethod, String implClassName,
	                      String[] predicates,
	                      String[] hint) {
		this(caller, formalName, createMethod, implClassName, predicates, hint, 0);
	}

    public Implementation(Class<?> caller, String formalName, CreateMethod createMethod, String implClassName,
                          int priority) {
        this(caller, formalName, createMethod, implClassName, null, null, priority);
    }

	public Implementation(Class<?> caller, String formalName, CreateMethod createMethod, String implClassName) {
		this(caller, formalName, createMethod, implClassName, null, null, 0);
	}

	/**
	 * The class loader comes from caller, each predicate string becomes its own FilterImpl, null
	 * predicates leave filters null and a null hint becomes an empty array.
	 */
	public Implementation(Class<?> caller, String formalName, CreateMethod createMethod, String implClassName,
	                      String[] predicates,
	                      String[] hint, int priority) {
		classLoader = caller.getClassLoader();
		this.interfaceName = formalName;

		this.implClassName = implClassName;

		this.createMethod = createMethod;

		this.priority = priority;

		if (predicates != null) {
			this.filters = new FilterImpl[predicates.length];
			for (int i = 0; i < predicates.length; ++i) {
				filters[i] = new FilterImpl(predicates[i]);
			}
		}

		if (hint == null) {
			this.hint = new String[0];
		} else {
			this.hint = hint;
		}
	}

	private FilterImpl[] filters = null;
	public int priority;

	private boolean loadClassObject() {
		if (loadedClass == null) {
			try {
				// Loading happens outside the lock; if two threads race, the first to store the
				// class wins and the other's result is dropped.
				Class klass = classLoader.loadClass(implClassName);

				synchronized (this) {
					if (loadedClass == null) {
						loadedClass = klass;
						return true;
					}
				}

			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
				// With Env.suppressReflectionException set, the failure is only printed and the
				// method returns false, so query yields null.
				if (!Env.suppressReflectionException)
				throw new RuntimeException(this.toString(), ex);
			} catch (NoClassDefFoundError ex) {
				ex.printStackTrace();
				if (!Env.suppressReflectionException)
				throw new RuntimeException(this.toString(), ex);
			}
		}

		return loadedClass != null;
	}

	@Override
	public String describe() {
		return implClassName;
	}

	@Override
	public boolean preload() {
		return loadClassObject();
	}

	public Object query() {
		return query(null);
	}

	public Object query(Object arg) {
		if (arg != null) {
			String sarg = arg.toString();
			if (!sarg.isEmpty()) {
				if (filters == null || filters.length == 0) {
					return null;
				}
				boolean pass = false;
				for (FilterImpl filter : filters) {
					if (filter.test(sarg)) {
						pass = true;
						break;
					}
				}
				if (!pass) {
					return null;
				}
			}
		}

		if(!loadClassObject()) {
			return null;
		}

		// Double-checked on the volatile field so createMethod runs at most once per
		// Implementation, whatever argument later calls pass.
		if (instance == null) {
			synchronized (this) {
				if (instance == null) {
					instance = createMethod.invoke(loadedClass);
				}
			}
		}

		return instance;
	}

	@Override
	public String toString() {
		return String.format("Implementation{ interface = %s, createMethod = %s, class = %s }",
				interfaceName, createMethod.name(),
				implClassName
		);
	}
}
