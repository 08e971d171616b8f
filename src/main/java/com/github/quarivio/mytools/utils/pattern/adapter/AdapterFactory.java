/*
 * Builds an Adapter from a tuple of (key, handler class) pairs.
 */
package com.github.quarivio.mytools.utils.pattern.adapter;

import com.github.quarivio.mytools.lang.Tuple;

public class AdapterFactory {
    public static Adapter build(Tuple t){
        return new Adapter(t);
    }
}
