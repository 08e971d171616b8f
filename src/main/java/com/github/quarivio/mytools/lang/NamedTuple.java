package com.github.quarivio.mytools.lang;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 命名元组，可按字段名称获取元素
 */
public final class NamedTuple extends Tuple {
    /**
     * 元组名称
     */
    private String name;
    /**
     * 字段列表
     * eg: Coordinate -> "X,Y"
     */
    private String fields;
    /**
     * 字段名到元素下标的映射
     */
    private ConcurrentMap<String, Integer> values = new ConcurrentSkipListMap<>();

    /**
     * 初始化元组名
     * @param name 元组名
     * @param fields 字段列表
     */
    public NamedTuple(String name, String fields) {
        // This constructor fills no name map, so get(String) returns null for every name until
        // build creates a tuple.
        this.name = name;
        this.fields = fields;
    }

    /**
     * 构造实例
     * @param name 元组名
     * @param fields 字段列表
     * @param head 列表头
     * @param tails 列表尾
     */
    private NamedTuple(String name, String fields, Object head, Object... tails) {
        super(head, tails);
        this.name = name;
        this.fields = fields;
        String[] fieldsName = fields.split(",");
        // Names map to positions in order and are not trimmed, so "X,Y" gives X=0 and Y=1, while
        // "X, Y" stores " Y". A repeated name keeps its last position.
        for (int i = 0; i < fieldsName.length; i++) values.put(fieldsName[i], i);
    }

    @Override
    public Tuple build(Object head, Object... tails) {
        return new NamedTuple(name, fields, head, tails);
    }

    public String getName() {
        return name;
    }

    /**
     * 根据元组元素的名称获取目标元素
     * @param name 元素名称
     * @return 目标元素
     */
    @Override
    public Object get(String name) {
        // An unknown name returns null, and a null name throws NullPointerException.
        if (values.containsKey(name)) {
            Integer index = values.get(name);
            return get(index.intValue());
        }
        return null;
    }

    /**
     * 强制转型获取目标元素
     * @param name 元素名称
     * @param t 类类型
     * @param <T> 真实类型
     * @return 目标元素
     */
    public <T> T get(String name, Class<T> t) {
        // A null element stays null, and a wrong type throws ClassCastException.
        return t.cast(get(name));
    }
}
