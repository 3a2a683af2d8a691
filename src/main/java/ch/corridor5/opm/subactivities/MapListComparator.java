/*
 * Compares two row maps by the toString of the value stored under the key given at construction,
 * ignoring case by lowercasing both strings, so "alps" sorts before "Bern".
 */
package ch.corridor5.opm.subactivities;

import java.util.Comparator;
import java.util.Map;

class MapListComparator implements Comparator<Map<String,Object>>	
{
    private String key = null;

    public MapListComparator(final String key)
    {
        this.key = key;
    }
    
    @Override
    public int compare(Map<String, Object> object1, Map<String, Object> object2)
    {
        final String name1 = object1.get(key).toString();
        final String name2 = object2.get(key).toString();
        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }

    @Override
    public boolean equals(Object object)
    {
        return false;
    }
}
