package com.tencent.common.manifest.annotation;

/**
 * How an Implementation makes its instance: NEW calls the public no-argument constructor, GET
 * calls the static getInstance().
 */
public enum CreateMethod {
    NEW {
        @Override
        public Object invoke(Class<?> klass) {
            try {
                return klass.getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(klass.getName(), e);
            }
        }
    },
    GET {
        @Override
        public Object invoke(Class<?> klass) {
            try {
                return klass.getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                throw new RuntimeException(klass.getName(), e);
            }
        }
    };

    public abstract Object invoke(Class<?> klass);
}
