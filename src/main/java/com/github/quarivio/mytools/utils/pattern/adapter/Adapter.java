/*
 * Dispatches a (key, value) tuple to a handler class chosen by key, building a fresh IExecute per
 * call; any non-Tuple argument yields null.
 */
package com.github.quarivio.mytools.utils.pattern.adapter;

import com.github.quarivio.mytools.lang.Tuple;
import com.github.quarivio.mytools.utils.pattern.inter.IExecute;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class Adapter implements IExecute<Object> {
    private ConcurrentMap<String,Class<?>> adapter = new ConcurrentSkipListMap<>();

    public Adapter(Tuple t){
        adapter.clear();
        // Each element is a (String, Class) pair; a repeated key keeps the later class.
        for(int i = 0;i < t.length();i++){
            Tuple temp = t.get(i,Tuple.class);
            adapter.put(temp.get(0,String.class),temp.get(1,Class.class));
        }
    }

    @Override
    public Object execute(Object arg) throws Exception {
        if(arg instanceof Tuple){
            Tuple targ = Tuple.class.cast(arg);
            String key = targ.get(0,String.class);
            Object value = targ.get(1,Object.class);
            // An unregistered key gives null here and a NullPointerException; the class needs an
            // accessible no-argument constructor.
            IExecute<Object> call = (IExecute<Object>)adapter.get(key).newInstance();
            return call.execute(value);
        }
        return null;
    }
}
