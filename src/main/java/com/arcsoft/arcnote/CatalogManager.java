package com.arcsoft.arcnote;

import android.content.Context;
import android.database.Cursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps one user's catalogs in memory, ordered by addByStringOrder, and writes each change to
 * CatalogDB. One instance per user ID is cached in mInstanceMap.
 */
public class CatalogManager
{
	private static final String tag = "CatalogManager";
	private static HashMap<String, CatalogManager> mInstanceMap = new HashMap<String, CatalogManager>();
	/**
	 * Names in this list are unique. The list is sorted by collated name, except that the item
	 * with ID 6 stays last.
	 */
	ArrayList<CatalogItem> mCatalogList = new ArrayList<CatalogItem>();
	CatalogDB mCatalogDB = null;

	
	/**
	 * This only opens the database. The list stays empty until initialize() is called.
	 */
	private CatalogManager(Context ctx, String userID)
	{		
		String DBDir = UTILS.getRootDBDir(userID);
		mCatalogDB = new CatalogDB(ctx, DBDir);
		
	}
	
	/**
	 * get the catalog manage instance.
	 * @param ctx --the context of the caller.
	 * @param userID --the ID of the user.
	 * @param isReload --whether load the data from the database again.
	 * @return CatalogManager.
	 */
	public static CatalogManager getInstance(Context ctx, String userID, boolean isReload)
	{
		// With isReload set, the cached instance is destroyed (its list is cleared and its DB
		// closed) and then replaced. Anyone still holding the old object sees an empty list. The
		// new instance is not initialized here.
		if (mInstanceMap.get(userID) != null)
		{
			if (!isReload)
			{
				return mInstanceMap.get(userID);
			}
			
			CatalogManager catalogInstance = mInstanceMap.get(userID);
			catalogInstance.destroy();
			
		}

		CatalogManager catalogInstance = new CatalogManager(ctx, userID);
		mInstanceMap.put(userID, catalogInstance);

		return catalogInstance;
	}
	
	/**
	 * Uses the current user's ID and never reloads. An instance created here is not initialized.
	 */
	public static CatalogManager getInstance(Context ctx)
	{	
		String userID = UTILS.getCurrentUserId();
		if (mInstanceMap.get(userID) != null)
		{
			return mInstanceMap.get(userID);
		}
		else
		{
			CatalogManager catalogInstance = new CatalogManager(ctx, userID);
			mInstanceMap.put(userID, catalogInstance);    
			return catalogInstance;
		}
	}
	

	/**
	 * get the total catalog count.
	 * @return the total catalog count.
	 */
	public int getTotalCatalogCount()
	{
		return mCatalogList.size();
	}
	
	/**
	 * get the catalog item by the ID.
	 * @param catalogID the catalog ID.
	 * @return CatalogItem.
	 */
	public CatalogItem getCatalogItemByID(long catalogID)
	{
		CatalogItem item;
		for (int i = 0; i < mCatalogList.size(); i++)
		{
			item = mCatalogList.get(i);
			if (item != null)
			{
				// Returns the first match, or null when no item has this ID.
				if (item.getID() == catalogID)
					return item;
			}
		}
		return null;
	}
	
	/**
	 * get the catalog item by the UUID.
	 * @param catalogUUID the catalog UUID.
	 * @return CatalogItem.
	 */
	public CatalogItem getCatalogItemByUUID(String catalogUUID){

 		if (catalogUUID != null) {

 			for (int i = 0; i < mCatalogList.size(); i++) {
				CatalogItem item = mCatalogList.get(i);
				if ((item != null) && (item.getUUID() != null)) {
					// The match ignores case, so an upper-case UUID string finds the item.
					if(item.getUUID().toString().equalsIgnoreCase(catalogUUID))
						return item;
				}
			}

		} else {
			return null;
		}

		return null;
	}

	/**
	 * get all of the noteshelf.
	 * @return ArrayList<CatalogItem>.
	 */
	public ArrayList<CatalogItem> getNoteshelfList()
	{
		ArrayList<CatalogItem> list = new ArrayList<CatalogItem>();
		for (int i = 0; i < mCatalogList.size(); i++)
		{
			CatalogItem temp = mCatalogList.get(i);
			if (temp != null)
			{
				// Items without a parent UUID are the top-level noteshelves.
				if (temp.getParentUUID() == null || temp.getParentUUID().toString().equals(""))
					list.add(temp);
			}
		}
		return list;
	}
	
	/**
	 * A null parentUUID returns null, not an empty list. Only direct children match, and case is
	 * ignored.
	 */
	public ArrayList<CatalogItem> getSubCatalogListByUUID(String parentUUID)
	{
		ArrayList<CatalogItem> list;
		if (parentUUID == null) {
			list = null;
		} else {
			list = new ArrayList<CatalogItem>();
			for (int i = 0; i < mCatalogList.size(); i++)
			{
				CatalogItem temp = mCatalogList.get(i);
				if (temp != null && temp.getParentUUID() != null)
				{
					if (temp.getParentUUID().toString().equalsIgnoreCase(parentUUID))
						list.add(temp);
				}
			}
		}
		return list;
	}

	/**
	 * initialize the data from the database.
	 */
	public void initialize()
	{
		// Replaces the whole in-memory list with the rows of catalog_table.
		loadCatalogInfoFromDB();
	}
	
	/**
	 * destroy the instance.
	 */
	private void destroy()
	{
		mCatalogList.clear();
		mCatalogDB.close();
	}
	
	/**
	 * destroy all the instances.
	 */
	public static void destroyAll()
	{
		for(CatalogManager catalogInstance : mInstanceMap.values()) 
		{
			catalogInstance.destroy();
		}
		
		// The map is cleared after the loop, so the next getInstance call builds fresh instances.
		mInstanceMap.clear();
	}

    /**
     * add new catalog.
     * @param catalogStr --the string of the new catalog.
     * @return CatalogItem.
     */
    public CatalogItem addNewCatalog(String catalogStr, UUID uuid, UUID pUUID, int type){ 
             
        //check if the name has been used.
        if (indexOfCatalogName(catalogStr) != -1)     
            return null;
        
        //get a new catalog and iniatilize it.
        CatalogItem info = new CatalogItem();
        info.setName(catalogStr);
        if (uuid == null) {
            info.setUUID(UTILS.getRandomUUID());
        } else {
            info.setUUID(uuid);
        }
        info.setParentUUID(pUUID);
        info.setType(type);
        
        //save the new catalog in the database.
        long temp = mCatalogDB.insertCatalogToDB(info);
        // A negative result means the insert failed. Then nothing is added to the list and null is
        // returned. A name already in use also returns null before any write.
        if (temp >= 0) 
        {
            info.setID(temp);
            addByStringOrder(info);
        }  
        else    
            info = null;            
        
        return info;
    }
    
    /**
     * add new catalog.
     * @param catalogStr --the string of the new catalog.
     * @return CatalogItem.
     */
    public CatalogItem addNewCatalog(String catalogStr, UUID uuid, UUID pUUID){ 
             
        //check if the name has been used.
        if (indexOfCatalogName(catalogStr) != -1)     
            return null;
        
        //get a new catalog and iniatilize it.
        CatalogItem info = new CatalogItem();
        info.setName(catalogStr);
        if (uuid == null) {
            info.setUUID(UTILS.getRandomUUID());
        } else {
            info.setUUID(uuid);
        }
        info.setParentUUID(pUUID);
        
        //save the new catalog in the database.
        long temp = mCatalogDB.insertCatalogToDB(info);
        // Same as the four-argument form, except the type is never set.
        if (temp >= 0) 
        {
            info.setID(temp);
            addByStringOrder(info);
        }  
        else    
            info = null;            
        
        return info;
    }
	
	/**
	 * remove catalog by ID
	 * @param catalogID -- the catalog ID.
	 * @return whether removing succesfully.
	 */
      public boolean removeCatalogById(long catalogID){
   
          //get the catalog by the ID
         CatalogItem item = null;
   
           // The list entry is removed only after the DB delete succeeds. An unknown ID returns
           // false without touching the DB. Child catalogs are left in place.
           for (int i = 0; i < mCatalogList.size(); i++)
           {
               CatalogItem temp = mCatalogList.get(i);
               if (temp != null)
               {
                  if (temp.getID() == catalogID)
                  {
                     item = temp;
                     break;
                  }
               }
         }
         
         //delete the catalog from DB.
         if (item == null || mCatalogDB.deleteCatalogInDB(catalogID) < 0)
             return false;
         else
             mCatalogList.remove(item);
        
        return true;
    }

    /**
     * These forward to CatalogDB when it exists. Use them as begin, setTransactionSuccessful, end,
     * the same order removeCatalogsByUUIID follows.
     */
    public void beginTransaction() {
        if (mCatalogDB != null) {
            mCatalogDB.beginTransaction();
        }
    }

    public void endTransaction() {
        if (mCatalogDB != null) {
            mCatalogDB.endTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (mCatalogDB != null) {
            mCatalogDB.setTransactionSuccessful();
        }
    }

    /**
     * Deletes the catalog with this UUID and its direct children. It returns false when the UUID
     * is not found or any delete fails, and in that case the list is left unchanged.
     */
    public boolean removeCatalogsByUUIID (String cataUUID) {
        ArrayList<CatalogItem> subCatalogs;
        CatalogItem temp = null;
        CatalogItem parentE = null;
        String tempStr;
        boolean ret = false;
        long res;
        int i;

        //get the parent catalog by the UUID, general, is a notebook.
        for (i = 0; i < mCatalogList.size(); i++) {
            temp = mCatalogList.get(i);
            if(temp != null)
            {
                tempStr = UTILS.getStringFromUUID(temp.getUUID());
                if(tempStr.equalsIgnoreCase(cataUUID))
                {
                    parentE = temp;
                    break;
                }
            }
        }

        //get all sub catalogs belong to the parent.
        if (parentE != null) {
            subCatalogs = getSubCatalogListByUUID(UTILS.getStringFromUUID(parentE.getUUID()));

            //remove the sub catalog from database.
            //remove the sub catalogs from list.
            if (subCatalogs != null && subCatalogs.size() > 0) {
                // All deletes share one transaction, and setTransactionSuccessful is reached only
                // when every delete returned a non-negative value.
                this.mCatalogDB.beginTransaction();
                res = -1;
                for (i = 0; i < subCatalogs.size(); i++) {
                    temp = subCatalogs.get(i);
                    res = this.mCatalogDB.deleteCatalogInDB(temp.getID());
                    if (res < 0) {
                        break;
                    }
                }

                if (res >= 0) {
                    //remove the parent catalog from database.
                    res = this.mCatalogDB.deleteCatalogInDB(parentE.getID());
                }

                if (res >= 0) {
                    this.mCatalogDB.setTransactionSuccessful();
                    ret = true;
                    this.mCatalogList.removeAll(subCatalogs);
                    this.mCatalogList.remove(parentE);
                } else {
                    ret = false;
                }

                // Runs on both the success and failure paths, so the transaction is always closed.
                this.mCatalogDB.endTransaction();
            } else {
                //remove the parent catalog from database.
                res = this.mCatalogDB.deleteCatalogInDB(parentE.getID());
                if (res < 0) {
                    ret =  false;
                } else {
                    ret = true;
                    this.mCatalogList.remove(parentE);
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

	/**
	 * modify the catalog.
	 * @param catalog --the new catalog.
	 * @return whether updating succesfully.
	 */
    public boolean updateCatalog(CatalogItem catalog)
    {
        //double check.
        if (catalog  == null)
        	return false;
        
        CatalogItem tempCatalog = null;
        for (int i = 0; i < mCatalogList.size(); i++)
        {
            tempCatalog = mCatalogList.get(i);
            if (tempCatalog != null)
            {
                // An index equal to i means the name is unchanged; the catalog is still written,
                // so changes to other fields are stored.
                if(tempCatalog.getID() == catalog.getID())
                {
                	//check if the new name has been used.
                    int index = indexOfCatalogName(catalog.getName());
                    if (index != -1 && index != i)
                    	return false;
                    
                    //update the catalog to DB
                    if (mCatalogDB.updateCatalogInDB(catalog) < 0)
                    	return false;
                    
                    //remove and reSort,if necessary.
                    mCatalogList.remove(i);
                    // The old entry is removed first so that two items never share one ID.
                    // Re-adding through addByStringOrder places a renamed item back in name order.
                    tempCatalog = catalog.copy();
                    addByStringOrder(tempCatalog);
                    
                    return true;
                }
            }
        }
             
        return false;
    }
    
    /**
     * update the parent of the catalog.
     * @param catalogIndex the index of the catalog in the total catalog list.
     * @param parentID the parent ID.
     * @return - true if modifying succesfully.
     */
    public boolean updateCatalogParent(int catalogIndex, UUID parentID)
    {
    	boolean ret = false;
    	
    	// catalogIndex is a position in the name-sorted list, which shifts after every add, remove
    	// or rename.
    	if (!isLegalCatalogIndex(catalogIndex))
    	     return ret;
    	
    	//get the catalog by the index.
    	CatalogItem item = mCatalogList.get(catalogIndex);
    	if (item != null)
    	{
    		//update the parent of the catalog, check the result.
    		UUID oldParentID = item.getParentUUID();
    		// The new parent is set before the write so the DB stores it. The old value is
    		// restored on failure so memory matches the table.
    		item.setParentUUID(parentID);
        	if (mCatalogDB.updateCatalogInDB(item) < 0)
        		item.setParentUUID(oldParentID);
        	else
        		ret = true;
    	}
    	
    	return ret;
    }
    
	/**
	 * get all the catalog information from the database.
	 */
	private void loadCatalogInfoFromDB()
    {       	
       	// Column names must match catalog_table exactly as spelled. The _id ordering does not
       	// survive, because addByStringOrder re-sorts by name.
       	mCatalogList.clear();	
        Cursor catalogInfo = mCatalogDB.query(
        		"catalog_table",
        		new String[] {"_id", "name", "uuid_to_string", "prarent_uuid", "cate_type"}, 
        		null, 
        		null, 
        		null, 
        		null, 
        		"_id");
        // Skips the read loop on an empty cursor, where moveToFirst has no row.
        if (catalogInfo.getCount() != 0)
        {
        	catalogInfo.moveToFirst();
            do 
            {
                CatalogItem info = new CatalogItem();
                info.setID(catalogInfo.getLong(0));
                info.setName(catalogInfo.getString(1));
                info.setUUID(UTILS.getUUIDFromString(catalogInfo.getString(2)));
                info.setParentUUID(UTILS.getUUIDFromString(catalogInfo.getString(3)));
                info.setType(catalogInfo.getInt(4));
                // Rows with a null or duplicate name are dropped silently here.
                addByStringOrder(info);
            } while (catalogInfo.moveToNext());       
        }
        catalogInfo.close();
    }

    /**
     * 
     * @param catalogNameStr the name string of the catalog.
     * @return - the index of the catalog using the name, or -1 if the name is unused.
     */
    private int indexOfCatalogName(String catalogNameStr)
    {
        // The match is exact and case-sensitive. A null name returns -1, which counts as unused.
        if (catalogNameStr != null)
        {
            CatalogItem temp = null;
            for (int i = 0; i < mCatalogList.size(); i++)
            {
                temp = mCatalogList.get(i);
                if (temp != null)
                {
                    if(catalogNameStr.equals(temp.getName()))
                        return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * determine is the index is within the range of the total catalog list.
     * @param catalogIndex the index
     * @return true - if within the range.
     */
    private boolean isLegalCatalogIndex(int catalogIndex)
    {
    	if (catalogIndex >= 0 && catalogIndex < mCatalogList.size())
    	     return true;
    	
    	return false;
    }
    
    /**
     * initial the default catalog info.
     */
    private void insertDefaultCatalog()
    {
        // Seeds the defaults only into an empty list. Each name still passes addNewCatalog's
        // duplicate check.
        if (mCatalogList.size() == 0)
        {
        	addNewCatalog("Contract", null, null);
        	addNewCatalog("Meeting", null, null);
        	addNewCatalog("Slide", null, null);
        	addNewCatalog("Training", null, null);
        	addNewCatalog("Whiteboard", null, null);
        	addNewCatalog("Others", null, null);
        }
    }
    
    /**
     * Inserts before the first item whose name collates after the new one, or before ID 6.
     * Example: with [Meeting, Slide, Others(ID 6)], "Contract" goes to index 0 and "Zebra" to
     * index 2, just before Others. Null items, null names and duplicate names are ignored.
     */
    private void addByStringOrder(CatalogItem item)
    {
    	if (item == null)
    		return;
    	
    	if (item.getName() == null)
    		return;
    	
    	if (mCatalogList == null)
    		return;
    	
    	if (indexOfCatalogName(item.getName()) != -1)
    		return;
    	
        //the catalog with ID 6 always stays at the end of the list.
        if (item.getID() != 6L)
        {
        	int i = 0;
        	
        	for (; i < mCatalogList.size(); i++)
        	{
        		CatalogItem itemTmp = mCatalogList.get(i);
        		if (itemTmp == null)
        			continue;
        		
        		if (itemTmp.getName() == null)
        			continue;
        		
        		// Collator uses the default locale, so order follows locale rules rather than code
        		// points. Only "> 0" stops the loop, so a new name goes after existing names that
        		// collate equal to it.
        		if (Collator.getInstance().compare(itemTmp.getName(), item.getName()) > 0 || itemTmp.getID() == 6L)
        			break;
        	}
        	
        	mCatalogList.add(i, item); 
        }
        else
        {
        	// ID 6 is appended without comparing names. Later inserts stop at it, so it stays
        	// last.
        	mCatalogList.add(item); 
        }
    }
}
