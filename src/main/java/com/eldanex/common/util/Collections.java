/*
 * Static helpers for set-style operations on raw collections, for converting collections or maps
 * to and from delimited strings, and for sorting ItemBean lists in place by name or by one
 * property. union, intersect and getNonOverlapping copy their inputs into HashSets, so results
 * drop duplicates and come out in hash order. subtract instead keeps fromThisColl's order and
 * duplicates. The map parsers skip pieces that do not split into a key and a value, and return
 * TreeMaps sorted by key.
 */
package com.eldanex.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Collections {

    /**
     * The first argument is what gets removed: every element equal to one in removeThisColl is
     * dropped from a copy of fromThisColl, e.g. subtract([b], [a, b, a, b]) gives [a, a].
     */
    public static Collection subtract(Collection removeThisColl, Collection fromThisColl) {
        ArrayList subtracted = new ArrayList(fromThisColl);
        subtracted.removeAll(removeThisColl);
        return subtracted;
    }

    /**
     * Symmetric difference as union minus intersection, e.g. [1, 2, 3] and [2, 3, 4] give 1 and 4
     * in hash order.
     */
    public static Collection getNonOverlapping(Collection coll1, Collection coll2) {
        Collection union = union(coll1, coll2);
        union.removeAll(intersect(coll1, coll2));
        return union;
    }

    /**
     * Returns a list without duplicates, in HashSet iteration order rather than input order.
     */
    public static Collection union(Collection coll1, Collection coll2) {
        Set set = new HashSet(coll1);
        set.addAll(new HashSet(coll2));
        return new ArrayList(set);
    }

    public static Set intersect(Collection set1, Collection set2) {
        Set intersection = new HashSet(set1);
        intersection.retainAll(new HashSet(set2));
        return intersection;
    }

    /**
     * Separates items with comma and space and adds no trailing separator; an empty collection
     * gives an empty string.
     */
    public static String collectionToCSV(Collection set) {
        String seperator = ", ";
        StringBuilder csvbuilder = new StringBuilder();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            csvbuilder.append(it.next());
            if (it.hasNext()) {
                csvbuilder.append(seperator);
            }
        }
        return csvbuilder.toString();
    }

    /**
     * Splits on bare commas and trims each piece, so collectionToCSV output of comma-free items
     * reads back. An empty string yields one empty element, and split drops trailing empty fields,
     * e.g. "a,b,," gives [a, b].
     */
    public static Collection<String> CSVToCollection(String csvCollection) {
        List coll = new LinkedList();
        for (String arrayElement : csvCollection.split(",")) {
            coll.add(arrayElement.trim());
        }
        return coll;
    }

    /**
     * The comparison kind is chosen from bean1's value only. String, Date and Number compare by
     * value; anything else, null included, compares the beans' toString. In ascending order an
     * exception from bean2's value, such as a null, propagates out of the sort.
     */
    public static void sortBeansByProperty(List<ItemBean> beans, final String property, boolean ascending) {
        if (ascending) {
            java.util.Collections.sort(beans, new Comparator() {

                private int compareBeansByProperty(ItemBean bean1, ItemBean bean2) {
                    if (bean1.getProperty(property) instanceof String) {
                        return bean1.getProperty(property).toString().compareTo(bean2.getProperty(property).toString());
                    } else if (bean1.getProperty(property) instanceof Date) {
                        return Date.class.cast(bean1.getProperty(property)).compareTo(Date.class.cast(bean2.getProperty(property)));
                    } else if (bean1.getProperty(property) instanceof Number) {
                        // Numbers of different classes compare by their double values, e.g.
                        // Integer 3 sorts before Long 10.
                        return Double.compare(Number.class.cast(bean1.getProperty(property)).doubleValue(), Number.class.cast(bean2.getProperty(property)).doubleValue());
                    } else {
                        return bean1.toString().compareTo(bean2.toString());
                    }
                }

                @Override
                public final int compare(Object o1, Object o2) {
                    ItemBean bean1 = (ItemBean) o1;
                    ItemBean bean2 = (ItemBean) o2;
                    if (bean1.getProperty(property) instanceof String) {
                        return bean1.getProperty(property).toString().compareTo(bean2.getProperty(property).toString());
                    } else if (bean1.getProperty(property) instanceof Date) {
                        return Date.class.cast(bean1.getProperty(property)).compareTo(Date.class.cast(bean2.getProperty(property)));
                    } else if (bean1.getProperty(property) instanceof Number) {
                        return Double.compare(Number.class.cast(bean1.getProperty(property)).doubleValue(), Number.class.cast(bean2.getProperty(property)).doubleValue());
                    } else {
                        return bean1.toString().compareTo(bean2.toString());
                    }
                }
            });
        } else {
            // Descending swaps bean1 and bean2 inside each comparison, yet still picks the
            // comparison kind from bean1's value.
            java.util.Collections.sort(beans, new Comparator() {

                private int compareBeansByProperty(ItemBean bean1, ItemBean bean2) {
                    try {
                        if (bean1.getProperty(property) instanceof String) {
                            return bean2.getProperty(property).toString().compareTo(bean1.getProperty(property).toString());
                        } else if (bean1.getProperty(property) instanceof Date) {
                            return Date.class.cast(bean2.getProperty(property)).compareTo(Date.class.cast(bean1.getProperty(property)));
                        } else if (bean1.getProperty(property) instanceof Number) {
                            return Double.compare(Number.class.cast(bean2.getProperty(property)).doubleValue(), Number.class.cast(bean1.getProperty(property)).doubleValue());
                        } else {
                            return bean2.toString().compareTo(bean1.toString());
                        }
                    } catch (Exception ex) {
                        // Any exception, e.g. bean2's property is null or of another type, orders
                        // the pair by the beans' own toString, as when bean1's property is null.
                        return bean2.toString().compareTo(bean1.toString());
                    }
                }

                @Override
                public final int compare(Object o1, Object o2) {
                    ItemBean bean1 = (ItemBean) o1;
                    ItemBean bean2 = (ItemBean) o2;
                    return compareBeansByProperty(bean1, bean2);
                }
            });
        }
    }

    /**
     * Uses String natural order on getName, which is case-sensitive, so "Z" sorts before "a".
     */
    public static void sortBeansByName(List<ItemBean> beans) {
        java.util.Collections.sort(beans, new Comparator() {

            private static int compareBeansByName(ItemBean bean1, ItemBean bean2) {
                return bean1.getName().compareTo(bean2.getName());
            }

            @Override
            public final int compare(Object o1, Object o2) {
                ItemBean bean1 = (ItemBean) o1;
                ItemBean bean2 = (ItemBean) o2;
                return bean1.getName().compareTo(bean2.getName());
            }
        });
    }

    /**
     * Every pair is followed by a comma, the last one too, in the map's iteration order. For
     * example, a=1 and b=null give "a=1,b=,"; null and empty values both become empty.
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet()) {
            stringBuilder.append(key);
            String value = map.get(key);
            if (value == null || value.length() <= 0) {
                value = "";
            }
            stringBuilder.append("=").append(value);
            stringBuilder.append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * All braces are removed first, so Map.toString output such as "{a=1, b=2}" parses with
     * primarySplit "," and secondarySplit "=". Both separators are regular expressions. A piece
     * like "a=" has no value part and is skipped, and a later duplicate key overwrites an earlier
     * one.
     */
    public static Map<String, String> stringToMap(String str, String primarySplit, String secondarySplit) {
        str = str.replaceAll("\\{", "");
        str = str.replaceAll("\\}", "");
        Map<String, String> map = new TreeMap<String, String>();
        String[] params = str.split(primarySplit);
        for (String param : params) {
            if (param.length() > 0) {
                String[] keyValuePair = param.split(secondarySplit);
                try {
                    map.put(keyValuePair[0].trim(), keyValuePair[1].trim());
                } catch (Exception ex) {
                }
            }
        }
        return map;
    }

    /**
     * Like stringToMap but braces are kept and each piece is trimmed before the second split, e.g.
     * "x=1&y=2" with "&" and "=" gives {x=1, y=2}.
     */
    public static Map<String, String> paramsToMap(String str, String primarySplit, String secondarySplit) {
        Map<String, String> map = new TreeMap<String, String>();
        String params[] = str.split(primarySplit);
        for (String param : params) {
            try {
                if (param.length() > 0) {
                    String keyValuePair[] = param.trim().split(secondarySplit);
                    map.put(keyValuePair[0].trim(), keyValuePair[1].trim());
                }
            } catch (Exception e) {
            }
        }
        return map;
    }
}
