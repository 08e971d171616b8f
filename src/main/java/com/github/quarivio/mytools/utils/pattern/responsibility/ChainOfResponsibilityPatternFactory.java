/*
 * Builds a linked chain of handlers by reflection from a nested tuple, instantiating each class
 * with its Integer level. Three-element tuples link a handler and descend into the inner tuple; a
 * two-element tuple ends the chain.
 */
package com.github.quarivio.mytools.utils.pattern.responsibility;

import com.github.quarivio.mytools.lang.Tuple;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

public class ChainOfResponsibilityPatternFactory<T> {
    private static ConcurrentHashMap<Integer,AbstractChainOfResponsibility> cache = new ConcurrentHashMap<Integer,AbstractChainOfResponsibility>();
    /**
     * Links handlers from nested tuples. For example, (1, A.class, (2, B.class)) gives A(1)
     * followed by B(2); the head is returned. (1, A.class) alone gives A(1), and any other shape
     * throws IllegalArgumentException.
     */
    public static AbstractChainOfResponsibility build(Tuple t) throws Exception {
        AbstractChainOfResponsibility base = null;
        AbstractChainOfResponsibility temp = null;
        // Handling the outer tuple before the loop sets base, so the loop only appends after temp.
        // Tracing (1, A, (2, B, (3, C))): A(1) here, B(2) linked in the first loop branch, C(3) in
        // the second, then A is returned.
        if(t.getType().toString().equals("[Integer, Class, Tuple]")){
            Class<?> clazz = t.get(1, Class.class);
            // getConstructor finds only a public constructor whose single parameter is Integer,
            // not int; otherwise NoSuchMethodException propagates to the caller.
            Constructor<?> constructor = clazz.getConstructor(new Class<?>[]{Integer.class});
            constructor.setAccessible(true);
            temp = base = (AbstractChainOfResponsibility)constructor.newInstance(t.get(0,Integer.class));
            t = (Tuple)t.get(2);
        }
        // The loop stops after a two-element tuple, or when a third element is null, leaving the
        // last handler's next unset.
        while(t != null){
            if(t.getType().toString().equals("[Integer, Class, Tuple]")){
                Class<?> clazz = t.get(1, Class.class);
                Constructor<?> constructor = clazz.getConstructor(new Class<?>[]{Integer.class});
                constructor.setAccessible(true);
                AbstractChainOfResponsibility temp2 = (AbstractChainOfResponsibility) constructor.newInstance(t.get(0, Integer.class));
                temp.setNext(temp2);
                temp = temp2;
                t = (Tuple) t.get(2);
            }else if(t.getType().toString().equals("[Integer, Class]")){
                Class<?> clazz = t.get(1, Class.class);
                Constructor<?> constructor = clazz.getConstructor(new Class<?>[]{Integer.class});
                constructor.setAccessible(true);
                AbstractChainOfResponsibility temp2 = (AbstractChainOfResponsibility) constructor.newInstance(t.get(0, Integer.class));
                // A chain of one handler has no head yet.
                if(temp == null){
                    base = temp2;
                }else{
                    temp.setNext(temp2);
                }
                t = null;
            }else{
                throw new IllegalArgumentException("格式错误: " + t.getType());
            }
        }
        return base;
    }
}
