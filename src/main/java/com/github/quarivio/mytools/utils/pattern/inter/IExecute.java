/*
 * Single-method contract implemented by the adapter, chain, state and template types.
 */
package com.github.quarivio.mytools.utils.pattern.inter;

public interface IExecute<T> {
    T execute(Object arg) throws Exception;
}
