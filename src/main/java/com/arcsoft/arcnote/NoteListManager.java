/*
 * Keeps a per-user in-memory cache of notes, backed by a NotesDB database, with the notes grouped
 * by creation month. Month groups run newest first, and the notes inside each group run by
 * creation time, newest first. One instance exists per user ID in a static map. The cache stays
 * empty until initialize or initializeFirstInatall loads the rows from the database. Add, update
 * and remove calls write to the database and then change the cache; removing a single note also
 * deletes its workspace directory on a background thread.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NoteListManager{
    /** 日志标记 */
	private static final String tag = NoteListManager.class.getSimpleName();

    /**
     * Maps each user ID to its single manager; both getInstance overloads read and fill this map.
     */
    private static HashMap<String, NoteListManager> mInstanceMap =  new HashMap<String, NoteListManager>();
    private Context mContext = null;
    private NotesDB mNoteDB = null;
    private NoteTagManager mNoteTagMgr = null;

    /**
     * Outer list holds one inner list per creation month. Only the outer list's own calls are
     * synchronized; the inner month lists are plain ArrayLists.
     */
    private List<ArrayList<NoteListItem>> mListOfSameMonthNoteList =
            Collections.synchronizedList(new ArrayList<ArrayList<NoteListItem>>());

    private String mUserID = null;

    /**
     * Opens the database in the directory UTILS.getRootDBDir gives for this user. The cache is not
     * loaded here.
     */
    private NoteListManager(Context ctx, String aUserID){
        mContext = ctx;
        mUserID = aUserID;
        String DBDir = UTILS.getRootDBDir(aUserID);
        mNoteDB = new NotesDB(ctx, DBDir);
        mNoteTagMgr = NoteTagManager.getInstance(ctx);
    }

    /**
     * If an instance already exists and force is false, it is returned. If force is true, the old
     * instance is destroyed (cache cleared, database closed) and a new one replaces it in the map.
     */
    public static NoteListManager getInstance(Context ctx, String aUserID, boolean force){
        if(mInstanceMap.get(aUserID) != null){
            if (!force)
                return mInstanceMap.get(aUserID);
            else
                mInstanceMap.get(aUserID).destroy();
        }
        NoteListManager res = new NoteListManager(ctx, aUserID);
        mInstanceMap.put(aUserID, res);
        return res;
    }

    /**
     * Keyed by UTILS.getCurrentUserId() and never forces recreation, so an existing instance for
     * that ID is always reused.
     */
    public static NoteListManager getInstance(Context ctx){
        String uid = UTILS.getCurrentUserId();
        if(mInstanceMap.get(uid) != null){
            return mInstanceMap.get(uid);
        }
        else{
            NoteListManager res = new NoteListManager(ctx, uid);
            mInstanceMap.put(uid, res);
            return res;
        }
    }

    /**
     * Counts month groups, not notes; emptied groups left behind by clearAllItemsData are still
     * counted.
     */
    public int getNoteMonthCount(){
        return mListOfSameMonthNoteList.size();
    }

    /**
     * 根据WorkSpaceID获得WorkSpace实例
     *
     * @param workSpaceID 工作空间ID
     * @return WorkSpace对象
     */
    public NoteListItem getNoteItemByID(int workSpaceID) {

        // Linear scan across every month group; the first note whose ID matches is returned, or
        // null if none does.
        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItem = noteListTmp.get(j);
                    if (noteItem != null && noteItem.getNoteID() == workSpaceID) {
                        return noteItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Description:  根据UUID获取WorkSpace实例
     * <p/>
     * Parameters:  UUID
     *
     * @return WorkSpace对象
     */
    public NoteListItem getNoteItemByUUID(UUID uuid)
    {
        // A null UUID returns null at once instead of scanning.
        if (uuid == null)
            return null;
        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItem = noteListTmp.get(j);
                    if (noteItem != null && uuid.equals(noteItem.getUUID())) {
                        return noteItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 向列表中添加NoteListItem列表
     *
     * @param noteItem 添加元素
     * @return 是否添加到数据列表中
     */
    public boolean addNoteItem(NoteListItem noteItem) {
        if (noteItem == null)
            return false;

        // The original UUID and times are saved so a failed database insert can put the item back
        // exactly as it was.
        UUID oldUUID = noteItem.getUUID();
        long createTime = noteItem.getCreatTime();
        long lastEditTime = noteItem.getLastEditTime();

        // A create time of zero or less means the time is unset, so both the create and last-edit
        // times are set to the current GMT Unix time. For example, an item with createTime 0 ends
        // up with identical create and last-edit times.
        if (createTime <= 0) {
            long lTime = UTILS.getUnixTimeGMT();
            noteItem.setCreatTime(lTime);
            noteItem.setLastEditTime(lTime);
        }

        // A UUID is generated only when the item has none; an existing UUID is kept.
        if(oldUUID == null){
            noteItem.setUUID(UTILS.getRandomUUID());
        }

        // A negative insert result counts as failure: the item's fields are restored and the cache
        // is left unchanged. Otherwise the item is placed into its month group.
        long res = mNoteDB.insertToDB(noteItem);
        if(res < 0){
            noteItem.setUUID(oldUUID);
            noteItem.setCreatTime(createTime);
            noteItem.setLastEditTime(lastEditTime);
            return false;
        }
        else{
            insertNoteItemToListOfMonthList(noteItem);
            return true;
        }
    }

    /**
     * Writes three fixed notes straight to the database without adding them to the cache. It
     * returns the sum of the three insert results.
     */
    public long testForCreateSample(){
        NoteListItem noteItem1 = new NoteListItem();
        noteItem1.setNoteName("\ufffd\ufffd\ufffd\u02b9\ufffd\ufffdArcNote");
        noteItem1.setCachePath("/.nomedia/WorkSpace/e2f6e829-80b6-4150-810f-e0148f489511" +
                "/cache/5649b6ad-3d60-4730-b8bc-47718f3b10e2.jpg");
        noteItem1.setPageNum(8);
        noteItem1.setCatalogUUID(UTILS.getUUIDFromString("2183def5-6aae-49a8-b057-71725c746b55"));
        noteItem1.setPDFSize("pdf_size_a4");
        noteItem1.setUUID(UTILS.getUUIDFromString("e2f6e829-80b6-4150-810f-e0148f489511"));
        long res1 = mNoteDB.insertToDB(noteItem1);

        NoteListItem noteItem2 = new NoteListItem();
        noteItem2.setNoteName("ArcNote\ufffd\u0730\ufffd\ufffd\ufffd\ufffd\ufffd\u02b2\u00f4");
        noteItem2.setCachePath("/.nomedia/WorkSpace/77b348f9-7216-43b0-ad02-74677e6d294e" +
                "/cache/f32a6ff9-2441-46ec-9c7d-0ff858526dd5.jpg");
        noteItem2.setPageNum(7);
        noteItem2.setCatalogUUID(UTILS.getUUIDFromString("2183def5-6aae-49a8-b057-71725c746b55"));
        noteItem2.setPDFSize("pdf_size_a4");
        noteItem2.setUUID(UTILS.getUUIDFromString("77b348f9-7216-43b0-ad02-74677e6d294e"));
        long res2 = mNoteDB.insertToDB(noteItem2);

        NoteListItem noteItem3 = new NoteListItem();
        noteItem3.setNoteName("ArcNote\ufffd\ufffd\u02b2\u00f4");
        noteItem3.setCachePath("/.nomedia/WorkSpace/5d25787d-d7ca-476f-baad-e3e2cd57f7d7" +
                "/cache/39d519d3-da06-49dc-b3b0-ab9d2502a60c.jpg");
        noteItem3.setPageNum(1);
        noteItem3.setCatalogUUID(UTILS.getUUIDFromString("2183def5-6aae-49a8-b057-71725c746b55"));
        noteItem3.setPDFSize("pdf_size_a4");
        noteItem3.setUUID(UTILS.getUUIDFromString("5d25787d-d7ca-476f-baad-e3e2cd57f7d7"));
        long res3 = mNoteDB.insertToDB(noteItem3);

        return res1 + res2 + res3;
    }

    /**
     * 删除数据列表中的ID号为之一的元素
     *
     * @param iWorkSpaceID 将要删除的元素ID号
     * @return 是否成功删除数据
     */
    public boolean removeNoteItemByID(int iWorkSpaceID) {
        //remove item

        NoteListItem item = getNoteItemByID(iWorkSpaceID);
        if (item == null)
            return false;

        // The UUID string is captured before the item leaves the cache. It names the workspace
        // directory that is deleted later.
        final String jsWorkSpaceName = UTILS.getStringFromUUID(item.getUUID());
        // The database row and files are removed only if the note was found and removed from the
        // cache first.
        boolean res = deleteNoteItemInListOfMonthList(iWorkSpaceID);

        if (res) {

            mNoteDB.deleteInDB(iWorkSpaceID);

            //remove file asyn
            (new Thread(){
                @Override
                public void run() {
                    deleteWorkSpace(jsWorkSpaceName);
                }
            }).start();

            return true;
        }else{
            return false;
        }
    }

    public boolean removeNoteItemList(ArrayList<NoteListItem> rmList) {

        // A null or empty list counts as success without opening a transaction.
        if (rmList == null || rmList.size() == 0) {
            return true;
        }
        // All deletes share one transaction, so the rows are committed together or not at all.
        mNoteDB.beginTransaction();

        //step1: remove notes from DB first
        long res = 0L;
        // res keeps only the most recent delete result. The loop stops at the first negative
        // result, and a null item skips its delete while keeping the previous value.
        for (int i=0; i<rmList.size(); i++) {
            NoteListItem tempItem = rmList.get(i);
            if (tempItem != null) {
                res = mNoteDB.deleteInDB(tempItem.getNoteID());
            }
            if (res < 0) {
                break;
            }
        }

        //step2: remove notes from mListOfSameMonthNoteList
        if (res >= 0) {
            // The transaction is marked successful, and the cache is changed, only when no delete
            // returned a negative result. Unlike removeNoteItemByID, no workspace directories are
            // deleted here.
            mNoteDB.setTransactionSuccessful();

            //remove note from list
            for (int i=0; i<rmList.size(); i++) {
                NoteListItem tempItem = rmList.get(i);
                if (tempItem != null) {
                    deleteNoteItemInListOfMonthList((int)tempItem.getNoteID());
                }
            }
        }

        // Runs on both paths, so the transaction begun above is always ended.
        mNoteDB.endTransaction();

        return true;
    }

    /**
     * Description:   更新NOTE列表中的元素
     *
     * Parameters: < NoteListItem 待更新的元素
     * @param noteItem
     * @return boolean Return:  更新成功返回ture,否则false
     */
    public boolean updateNoteItem(NoteListItem noteItem) {

        if(noteItem == null)
            return false;

        // The passed object replaces the cached one at the same position, so its month group and
        // order are not recomputed even if its create time changed. The database is updated only
        // when the ID is already cached.
        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItemTmp = noteListTmp.get(j);
                    if (noteItemTmp != null && noteItemTmp.getNoteID() == noteItem.getNoteID()) {
                        noteListTmp.set(j, noteItem);
                        mNoteDB.updateInDB(noteItem);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 通过给的标签ID，获得当前标签下的NoteItemList,考虑按月份排列的情况
     *
     * @param tagID 标签ID
     * @return 返回该标签ID下的数据
     */
    public List<ArrayList<NoteListItem>> getNoteItemsByTagID(int tagID) {

        // A negative tag ID returns null, while a tag with no notes returns an empty list.
        // getNoteItemCountByTagID relies on this difference.
        if (tagID < 0)
            return null;

        // Builds new outer and inner lists that hold the same item objects as the cache. Months
        // with no matching note are left out, and month order is kept.
        List<ArrayList<NoteListItem>> sameTaglistOfMonthList = new ArrayList<ArrayList<NoteListItem>>();

        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> sameMonthNoteList = new ArrayList<NoteListItem>();
            sameMonthNoteList.clear();

            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItemTmp = noteListTmp.get(j);
                    if (noteItemTmp != null && noteItemTmp.hasTag(tagID)) {
                        sameMonthNoteList.add(noteItemTmp);
                    }
                }
            }
            if (sameMonthNoteList.size() > 0) {
                sameTaglistOfMonthList.add(sameMonthNoteList);
            }
        }
        return sameTaglistOfMonthList;

    }

    public int getNoteItemCountByTagID(int tag) {
        // Returns -1 for a negative tag ID; otherwise it returns the number of tagged notes across
        // all months, which may be 0.
        int count = -1;

        List<ArrayList<NoteListItem>> sameTaglistOfSameMonthNoteList = getNoteItemsByTagID(tag);
        if(sameTaglistOfSameMonthNoteList != null){
            count = 0;
            for(int i=0; i< sameTaglistOfSameMonthNoteList.size(); i++){
                count += sameTaglistOfSameMonthNoteList.get(i).size();
            }
        }

        return count;
    }

    /**
     * 通过当前CATALOGUUID ID,获得该项目下面的所有笔记.
     *
     * @param catalogID 项目ID
     * @return 获得该项目下的所有笔记本
     */
    public ArrayList<NoteListItem> getNoteListOfSameCategory(UUID catalogID) {
        ArrayList<NoteListItem> notelistOfSameCategory;

        if (catalogID == null)
            return null;

        notelistOfSameCategory = new ArrayList<NoteListItem>();

        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItemTmp = noteListTmp.get(j);
                    // UUIDs are compared through their string forms, and notes with no catalog
                    // UUID are skipped.
                    if (noteItemTmp != null && noteItemTmp.getCatalogUUID() != null
                            && noteItemTmp.getCatalogUUID().toString().equals(catalogID.toString())) {
                        notelistOfSameCategory.add(noteItemTmp);
                    }
                }
            }
        }

        return notelistOfSameCategory;
    }

    /**
     * 通过当前CatalogUUID，获得当前Catalog下的笔记列表,同时按月份排列显示
     *
     * @param catalogID CatalogID
     * @return 按月排列的该CatalogUUID下的所有笔记数据列表
     */
    public List<ArrayList<NoteListItem>> getNoteListsOfSameMonthByCatalogUUID(UUID catalogID) {
        List<ArrayList<NoteListItem>> sameTaglistOfMonthList;

        if (catalogID == null)
            return null;

        sameTaglistOfMonthList = new ArrayList<ArrayList<NoteListItem>>();

        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> sameMonthNoteList = new ArrayList<NoteListItem>();
            sameMonthNoteList.clear();

            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItemTmp = noteListTmp.get(j);
                    // Compares with UUID.equals. Months with no matching note are left out of the
                    // result.
                    if (noteItemTmp != null && noteItemTmp.getCatalogUUID().equals(catalogID)) {
                        sameMonthNoteList.add(noteItemTmp);
                    }
                }
            }
            if (sameMonthNoteList.size() > 0) {
                sameTaglistOfMonthList.add(sameMonthNoteList);
            }
        }
        return sameTaglistOfMonthList;
    }

    /**
     * Description:  获取Note列表数据
     * @return  NoteListItem列表数据
     */
    public List<ArrayList<NoteListItem>> getNoteItemsAll() {
        // Returns the live cache list itself, not a copy, so changes made by the caller change the
        // cache.
        return mListOfSameMonthNoteList;
    }

    /**
     * 通过当前CatalogUUID，获得当前该目录下面的笔记数
     *
     * @param catalogID CatalogID
     * @return 当前该目录下面的笔记数
     */
    public int getCountOfNoteItemByCatalogUUID(String catalogID){
        // Matches the argument against UUID.toString(), which prints lowercase hex. An uppercase
        // string such as "2183DEF5-..." therefore matches no note.
        int size = 0;

        for(int i=0; i<mListOfSameMonthNoteList.size(); i++){
            ArrayList<NoteListItem> tempList = mListOfSameMonthNoteList.get(i);
            for(int j=0; j<tempList.size(); j++){
                NoteListItem tempItem = tempList.get(j);
                if (tempItem != null && tempItem.getCatalogUUID() != null
                        && tempItem.getCatalogUUID().toString().equals(catalogID)){
                    size++;
                }
            }
        }

        return size;
    }

    /**
     * 获得当前所有NoteItem个数
     *
     * @return 获得当前所有NoteItem个数
     */
    public int getCountOfNoteItemAll(){
        int size = 0;

        // Sums the sizes of every month group; null groups add nothing.
        if (mListOfSameMonthNoteList != null) {
            for(int i=0; i<mListOfSameMonthNoteList.size(); i++){
                ArrayList<NoteListItem> tempList = mListOfSameMonthNoteList.get(i);
                if (tempList != null) {
                    size += tempList.size();
                }
            }
        }

        return size;
    }

    /**
     * Removes the tag from the cached notes only; no database call is made here.
     */
    public void deleteTag(int tagID) {
         for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItem = noteListTmp.get(j);

                    if (noteItem != null) {
                        noteItem.removeTag(tagID);
                    }
                }
            }
        }
    }

    /**
     * Moves every cached note of the given catalog to the fixed catalog UUID also used by
     * testForCreateSample. This happens in memory only.
     */
    public void deleteCatalog(UUID catalogID) {

        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItem = noteListTmp.get(j);

                    if (noteItem != null && noteItem.getCatalogUUID().equals(catalogID)) {
                        noteItem.setCatalogUUID(UTILS.getUUIDFromString("2183DEF5-6AAE-49A8-B057-71725C746B55"));
                    }
                }
            }
        }
    }

    /**
     * The default notes' create time is set to the install time before loading, so those notes are
     * grouped by that time.
     */
    public void initializeFirstInatall(long createTime){
        updateDefaultNotesInDB(createTime);
        loadNoteItemsFromDB();
        if(mNoteTagMgr != null){
            mNoteTagMgr.initialize();
        }
    }

    /**
     * Loads the cache from the database, then initializes the shared tag manager when one was
     * obtained.
     */
    public void initialize(){
        loadNoteItemsFromDB();
        if(mNoteTagMgr != null){
            mNoteTagMgr.initialize();
        }
    }

    /**
     * Clears the cached items and closes the database. The map entry is not removed here;
     * getInstance and destroyAll handle the map.
     */
    private void destroy(){
        clearAllItemsData();
        mNoteDB.close();
    }

    /**
     * Destroys every instance, then empties the map so later getInstance calls build fresh
     * managers.
     */
    public static void destroyAll() {
        for (NoteListManager mgr: mInstanceMap.values()){
            mgr.destroy();
        }
        mInstanceMap.clear();
    }

    private void loadNoteItemsFromDB(){
        NoteListItem noteItem;

        // The getter indexes below follow this column order (0 is _id, 15 is pdf_font_style). Rows
        // come back newest first by create_time.
        Cursor cursor = mNoteDB.query(new String[]{"_id","path","cache_path","title","create_time",
                                "last_edit_time","page_num","ischanged","lock_state","catalog_uuid",
                                "pdf_size","uuid","audio_count", "pdf_font_color", "pdf_font_size",
                                "pdf_font_style"}, null, null, null, null, "create_time DESC ");

        // An empty table clears the cache. A non-empty result adds its rows to the month groups.
        if (cursor.getCount() == 0){

            clearAllItemsData();
        }
        else {
            String flag;
            cursor.moveToFirst();
            do{
                noteItem = new NoteListItem();

                noteItem.setPDFFileName(cursor.getString(1));
                noteItem.setCachePath(cursor.getString(2));
                noteItem.setNoteName(cursor.getString(3));

                noteItem.setNoteID(cursor.getLong(0));

                // A flag counts as true only when it trims to "T"; null or any other value counts
                // as false.
                flag = cursor.getString(7);
                if(flag != null && flag.trim().equals("T"))
                    noteItem.setChanged(true);
                else
                    noteItem.setChanged(false);

                noteItem.setCreatTime(cursor.getLong(4));
                // The month key comes from the create time through UTILS. Notes with equal keys
                // share a month group.
                noteItem.setCreateMonthDate(UTILS.getMonthDateFormat(cursor.getLong(4), mContext));
                noteItem.setLastEditTime(cursor.getLong(5));
                noteItem.setPageNum(cursor.getInt(6));
                flag = cursor.getString(8);
                if(flag != null && flag.trim().equals("T"))
                    noteItem.setLock(true);
                else
                    noteItem.setLock(false);

                noteItem.setCatalogUUID(UTILS.getUUIDFromString(cursor.getString(9)));
                noteItem.setPDFSize(cursor.getString(10));
                noteItem.setUUID(UTILS.getUUIDFromString(cursor.getString(11)));
                noteItem.setAudioCount(cursor.getInt(12));
                noteItem.setPDFFontColor(cursor.getInt(13));
                NotesDB.parsePDFFrontSize(cursor.getInt(14), noteItem);
                noteItem.setPDFFontStyle(cursor.getInt(15));

                // items with a negative page count are skipped
                if(noteItem.getPageNum() >= 0){
                    insertNoteItemToListOfMonthList(noteItem);
                    // Freshly loaded items match the database, so their update flag is cleared.
                    noteItem.setNeedUpdateDB(false);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    private void clearAllItemsData(){
        // Empties each month list but keeps it in the outer list. Insertion and lookup skip empty
        // groups because of their size checks.
        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            mListOfSameMonthNoteList.get(i).clear();
        }
    }

    private void deleteWorkSpace(String jsWorkSpaceName){

        // The user's workspace root and the note's UUID string are joined with no separator, so
        // any separator must already end the root string.
        String workSpaceRootDir = UTILS.getWorkspaceDir(mUserID);

        if (jsWorkSpaceName != null) {

            String jsWorkSpacePath = null;
            if (workSpaceRootDir != null)
                jsWorkSpacePath = workSpaceRootDir + jsWorkSpaceName;
            else
                jsWorkSpacePath = UTILS.getWorkSpaceDir(jsWorkSpaceName);

            File wsDir = new File(jsWorkSpacePath);
            UTILS.deleteDirectory(wsDir);
        }

    }

    /**
     * Walks the months newest first. If the month key matches, the note goes into that group. If
     * the note is newer than the group's first note, a new group is inserted before it. Otherwise
     * a new group is added at the end. Example: groups [Mar, Jan] and a Feb note. At k=0 the keys
     * differ and Feb is older. At k=1 Feb is newer than Jan's first note, so the result is [Mar,
     * Feb, Jan].
     */
    private void insertNoteItemToListOfMonthList(NoteListItem noteItem){
        if (noteItem != null) {
            for (int k = 0; k < mListOfSameMonthNoteList.size(); k++) {

                ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(k);
                if (noteListTmp != null && noteListTmp.size() > 0) {

                    NoteListItem firstNoteTmp = noteListTmp.get(0);
                    if(noteItem.getCreateMonthDate().equals(firstNoteTmp.getCreateMonthDate())){
                        insertNoteItemToSameMonthList(noteListTmp, noteItem);
                        return;
                    }
                    else if(noteItem.getCreatTime() > firstNoteTmp.getCreatTime()){
                        //add new list
                        ArrayList<NoteListItem> newMonthNoteList = new ArrayList<NoteListItem>();
                        insertNoteItemToSameMonthList(newMonthNoteList, noteItem);
                        mListOfSameMonthNoteList.add(k, newMonthNoteList);
                        return;
                    }
                }
            }
            ArrayList<NoteListItem> newEarlyMonthNoteList = new ArrayList<NoteListItem>();
            insertNoteItemToSameMonthList(newEarlyMonthNoteList, noteItem);
            mListOfSameMonthNoteList.add(newEarlyMonthNoteList);
        }
    }

    /**
     * Silently ignores a note whose month key differs from the list's first note; an empty list
     * just takes the note.
     */
    private void insertNoteItemToSameMonthList(ArrayList<NoteListItem> sameMonthNoteList,
                                        NoteListItem noteItem){

        if (sameMonthNoteList == null || noteItem == null) {
            return;
        }

        if (sameMonthNoteList.size() > 0) {
            NoteListItem tmpItem = sameMonthNoteList.get(0);
            if (!noteItem.getCreateMonthDate().equals(tmpItem.getCreateMonthDate()))
                return;
        }
        else{
            sameMonthNoteList.add(noteItem);
            return;
        }

        // The note goes before the first note with a smaller create time, so equal times land
        // after the existing ones. Example: times [30, 20, 10], insert 20. It is not greater than
        // 30 or 20 but is greater than 10 at i=2, giving [30, 20, 20(new), 10].
        for (int i = 0; i < sameMonthNoteList.size(); i++) {
            NoteListItem noteItemTmp = sameMonthNoteList.get(i);
            if (noteItemTmp != null) {
                if (noteItem.getCreatTime() > noteItemTmp.getCreatTime()) {
                    sameMonthNoteList.add(i, noteItem);
                    return;
                }
            }
        }
        sameMonthNoteList.add(noteItem);
    }

    /**
     * Negative IDs are rejected. Only the first matching note is removed.
     */
    private boolean deleteNoteItemInListOfMonthList(int noteID) {

        if (noteID < 0)
            return false;

        for (int i = 0; i < mListOfSameMonthNoteList.size(); i++) {
            ArrayList<NoteListItem> noteListTmp = mListOfSameMonthNoteList.get(i);
            if (noteListTmp != null && noteListTmp.size() > 0) {
                for (int j = 0; j < noteListTmp.size(); j++) {
                    NoteListItem noteItem = noteListTmp.get(j);
                    if (noteItem != null && noteItem.getNoteID() == noteID) {
                        noteListTmp.remove(j);

                        // A month group emptied by this removal is dropped, so deletion never
                        // leaves an empty group behind.
                        if(noteListTmp.size() == 0)
                            mListOfSameMonthNoteList.remove(i);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isDefaultWorkSpace(long noteID) {

        return (noteID == 1L ||
                noteID == 2L ||
                noteID == 3L);

    }

    /**
     *  更新数据库中默认三个笔记的创建时间
     * Parameters: installTime 安装时间
     */
    private void updateDefaultNotesInDB(long installTime){
        // Delegates to the database, which sets the default notes' create time to the install
        // time.
        if (mNoteDB != null) {
            mNoteDB.updateDefaultNotesCreateTime(installTime);
        }
    }
}
