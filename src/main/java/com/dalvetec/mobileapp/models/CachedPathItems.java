/*
 * Mutable public holder for WebPath items cached by integer index, with a map from Long keys to
 * those indexes and two load flags.
 */
package com.dalvetec.mobileapp.models;

import java.util.HashMap;
import java.util.Map;

public class CachedPathItems
{
    public int firstidx = -1;
    public int lastidx = -1;
    public int curidx = 0;
    public boolean isloaded = false;
    public boolean isloading = false;
    public Map<Integer,WebPath> items = new HashMap<Integer,WebPath>();
    public Map<Long,Integer> indexes = new HashMap<Long,Integer>();
}
