/*
 * Holds one catalog entry in memory: a database ID, a name, its own UUID, its parent's UUID and a
 * type. CatalogDB reads these fields to write rows and sets the ID after an insert.
 */
package com.arcsoft.arcnote;

import java.util.UUID;

public class CatalogItem {
    
    /**
     * Stays 0 until CatalogDB.insertCatalogToDB sets it from the new row.
     */
    private long mID = 0L;
    private String mCatalogName = null;
    private UUID mUUID = null;
    private UUID mParentUUID = null;
    
    /**
     * Values for mType; a new item starts as CATALOG_TYPE_DEFAULT.
     */
    public static final int CATALOG_TYPE_DEFAULT = 0;
    public static final int CATALOG_TYPE_WITHOUT_SUB_CATALOG = 1;
    public static final int CATALOG_TYPE_UNDOCUMENT = 2;
    
    private int mType = CATALOG_TYPE_DEFAULT;
    
    public int getType() {
        return mType;
    }
    
    public void setType(int nCatalogType) {
        mType = nCatalogType;
    }
    
    public void setID(long tagID) {
        mID = tagID;
    }
    
    public long getID() {
        return mID;
    }
    
    public UUID getUUID() {
        return mUUID;
    }
    
    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }
    
    public UUID getParentUUID() {
        return mParentUUID;
    }
    
    public void setParentUUID(UUID parent) {
        mParentUUID = parent;
    }
    
    public void setName(String cataNmae) {
        mCatalogName = cataNmae;
    }
    
    public String getName() {
        return mCatalogName;
    }
    
    /**
     * Copies every field into a new item. The name and UUID objects are shared, which is harmless
     * because String and UUID are immutable.
     */
    public  CatalogItem copy() {
        CatalogItem copy = new CatalogItem();
        copy.setID(mID);
        copy.setName(mCatalogName);
        copy.setParentUUID(mParentUUID);
        copy.setType(mType);
        copy.setUUID(mUUID);
        return copy;
    }
}
