/*
 * A contract for an item with a text description and a preload step that returns a boolean.
 */
package com.tencent.common.manifest;

public interface IPreLoadable {
    String describe();

    boolean preload();
}
