package com.jieli.bluetoothcontrol;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the file path model and the ID3 info received from the device.
 */
final class AppDataAdapter
{   
	private static final String TAG	= "AppDataAdapter";
	private boolean DBG	= false;
	private static final boolean DBG1	= false;  
	private Context mContext = null;
	private MyDatabase mMyDatabase = null;

	private List<byte[]> mId3InfoBufList;
	private List<ID3v2Info> mFilesId3InfoList;
	private String mId3InfoFileName;
	private int mId3InfoFileId;
	
	/**
	 * The model data.
	 */
	private List<FilePathItem> mFilePathItemList;   
	
	/**
	 * Random number for id generate.
	 */
	private Random mRandom = new Random(); 
	
	private List<FilePathItem> mReceivedItemList; 
	private FilePathItem mReadingPathItem;
	private boolean mMediaChanged = false;
	
	public AppDataAdapter(Context ctx)
	{ 
		mContext = ctx;
		mMyDatabase = new MyDatabase(mContext);
		initFilePathList();		
	}
	
	/**
	 * Opens the database before reading it. When nothing is stored, it seeds and saves a single
	 * default root item, so the list is never empty after construction.
	 */
	private void initFilePathList()
	{
		mMyDatabase.open();
		
		mFilePathItemList = mMyDatabase.getFilePathItemList();
		if ((null == mFilePathItemList) || (mFilePathItemList.size() <= 0)){
			mFilePathItemList = new ArrayList<FilePathItem>();
			FilePathItem item = FilePathItem.getDefaultRootItem();
			
			mFilePathItemList.add(item);
			mMyDatabase.saveFilePathItemList(mFilePathItemList);
		}
		
		resetVisitFlags();
	}
	
	@Override
	protected void finalize()
	{
		mMyDatabase.close();		
	}	
	
	/**
	 * Get sub item list of a parent.
	 * 
	 * @param id		Parent item id.
	 * @return			Sub item list.
	 */
	public List<FilePathItem> getSubPathFileList(int id)
	{
		// Scans linearly. Children are matched by mParentId, so an id with no children gives an
		// empty list, never null.
		List<FilePathItem> list = new ArrayList<FilePathItem>();
		
		if (null != mFilePathItemList)
		{
			for (int i = 0; i < mFilePathItemList.size(); i++)
			{
				FilePathItem item = mFilePathItemList.get(i);
				if (item.mParentId == id)
					list.add(item);
			}
		}
		
		return list;
	}
	
	/**
	 * Get the FilePathItem by id.
	 * 
	 * @param id		FilePathItem id.
	 * @return			null if not found.
	 */
	public FilePathItem getFilePathItem(int id)
	{
		FilePathItem item = null;
		
		if (null != mFilePathItemList)
		{
			for (int i = 0; i < mFilePathItemList.size(); i++)
			{
				item = mFilePathItemList.get(i);
				if (item.mId == id)
				{
					return item;
				}
			}
			
			// default root path is special
			if (id == 0)
			{
				item = FilePathItem.getDefaultRootItem();
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Get complete file path, for view.
	 * 
	 * @param id		Id.
	 * @return			Path.
	 */
	public String getShownCompletePath(int id)
	{
		// Walks up from the item toward the root, putting each shown name in front. The item whose
		// parent is -1 is never added. Example: root(-1) > A > B gives "A/B/" for B.
		String retval = "";
		
		FilePathItem item = getFilePathItem(id);	
		while (null != item)
		{	
			retval = item.mShowName.trim( ) + "/" + retval;
			item = getFilePathItem(item.mParentId);
			// Stops once the next ancestor is missing or is the top item, so that item's name is
			// left out.
			if ((null == item)	||	(item.mParentId == -1))
				break;
		}
		
		return retval;
	}
	
	/**
	 * Get complete file path, for Command sending.
	 * 
	 * @param id		Id.
	 * @return			Path.
	 */
	public byte[] getCmdCompletePath(int id)
	{
		// Fills the 1024-byte buffer from its end toward its start, because ancestors are only
		// found after their children.
		byte[] tempbuf = new byte[1024];
		byte[] bs = {'/',0};

		try {
			// The separator is "/" encoded as UTF-16LE, which is 2 bytes. The fallback array has
			// the same size.
			bs = "/".getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		int index = 1024;
		FilePathItem item = getFilePathItem(id);		
		while (null != item)
		{
			// Bytes from offset 6 of the raw record are the name. Records shorter than 6 bytes end
			// the walk, and so does a name that no longer fits.
			int namelen = item.mRawDataBuf.length - 6;
			if ((namelen < 0) || (index - bs.length - namelen - 1 < 0))
				break;
			
			System.arraycopy(bs, 0, tempbuf, index - bs.length, bs.length);
			index -= bs.length;							
			
			// copy real file name, not shown file name.
			System.arraycopy(item.mRawDataBuf, 6, 
					tempbuf, index - (item.mRawDataBuf.length - 6), (item.mRawDataBuf.length - 6) );
			index -= (item.mRawDataBuf.length - 6);			
			
			// Each segment is written as [raw byte 1][name][separator], going backward.
			tempbuf[index - 1] = item.mRawDataBuf[1];
			index--;
			
			item = getFilePathItem(item.mParentId);
			if (index < 0) break;
		}
		
		// Drops the trailing separator of the last item. Example: one item with a 10-byte raw
		// record uses 1+4+2 = 7 bytes, so buflen = 1024-1017-2 = 5.
		int buflen = Math.max(0, 1024 - index - bs.length);
		byte[] buf = new byte[buflen];
		System.arraycopy(tempbuf, index, buf, 0, buflen);
		
		// shorten an over-long path.
		if (buf.length > 500)
		{
			for (int i = 0; i + 7 < buf.length; i++)
			{
				boolean matched = false;
				
				// seek "..." entry.
				if (	(buf[i + 0] == '.') && (buf[i + 1] == 0)
						&&	(buf[i + 2] == '.') && (buf[i + 3] == 0)
						&&	(buf[i + 4] == '.') && (buf[i + 5] == 0)
						&&	(buf[i + 6] == 0)		&& (buf[i + 7] == 0)	)
				{						
					if (	(i + 10 >= buf.length)
						||	((buf[i + 10] == '/') 	&& (buf[i + 10] == 0))	)
					{
						matched = true;
					}
				}
				
				if (matched)
				{
					// segment1 is the tail from the "..." entry on. segment2 is how much of the
					// head can still fit within 500 bytes.
					int segment1 = buf.length - i;
					int segment2 = 500 - segment1;
					
					boolean found = false;
					
					if (segment2 > 2)
					{
						for (int j = i; (j > segment2) && (j < buf.length); j++)
						{
							if ((buf[j] == 0) && (buf[j - 1] == '/'))
							{
								found = true;
								break;
							}
						}						
						
						// keep the head and the tail from the "..." entry on.
						if (!found)
						{
							int seg2len = segment2;
							// Keeps the cut distance i - seg2len even, so the kept head and tail
							// stay aligned on 2-byte UTF-16 units.
							if ((i - seg2len) % 2 == 1)seg2len++;
							
							byte[] newbuf = new byte[seg2len + segment1];
							System.arraycopy(buf, 0, newbuf, 0, seg2len);
							System.arraycopy(buf, i, newbuf, seg2len, segment1);
							
							buf = newbuf;
							break;
						}
					}
				}
			}
		}
				
		
		return buf;				
	}
	
	/**
	 * Get FilePathItem list that should be shown.
	 * 
	 * @param id		Parent item id.
	 * @return			Sub item list, empty if none.
	 */
	public List<FilePathItem> getShownFilePathItemList(int id)
	{
		List<FilePathItem> list = getSubPathFileList(id);
		return list; 
	}
	
	/**
	 * Removes every item whose id is in the list, along with all of its descendants. Child ids are
	 * added to the same list as they are found, so deeper levels are handled in later passes.
	 */
	private void deleteTree(List<Integer> list)
	{	
		if ((null != list) 		&& (list.size() > 0)
			&&	(mFilePathItemList.size() > 0)		)
		{
			// Limits the passes to the list's starting size, so a parent cycle in the data cannot
			// loop forever.
			int cycle = mFilePathItemList.size();
			while (true)
			{
				boolean foundchild = false;
				for (int i = 0; i < list.size(); i++)
				{
					int pid = list.get(i);
					boolean foundthis = false;
					
					for (int j = 0; j < mFilePathItemList.size(); j++)
					{
						FilePathItem item = mFilePathItemList.get(j);
						
						// find sub item.
						if (item.mParentId == pid)
						{
							list.add(item.mId);
							mFilePathItemList.remove(j);
							foundchild = true;
							j--;
						}
						
						// find this item.
						if (item.mId == pid)
						{
							mFilePathItemList.remove(j);	
							foundthis = true;
							j--;
						}
					}
					
					if (foundthis)
					{
						list.remove(i);
						i--;
					}
				}
										 
				// this branch has no child node, end delete cycle.
				if (!foundchild)
					break;
				
				if (cycle <= 0)
					break;
				cycle--;
			}

		}		
	}
	
	/**
	 * Merges the pending received items into the children of mReadingPathItem, which must be
	 * non-null here. Matching stored items keep their ids, so their subtrees survive. Stored
	 * children with no match are deleted together with their subtrees. The pending list is then
	 * emptied, so the next read of the same folder starts from nothing.
	 */
	public void commitReceiveFilePathList(int pathid)
	{ 
		if (null != mReceivedItemList)
		{
			List<Integer> dellist = new ArrayList<Integer>();
			
			for (int j = 0; j < mFilePathItemList.size(); j++)
			{
				FilePathItem item_db = mFilePathItemList.get(j);
				
				// find item belongs to this received path.
				if (item_db.mParentId == mReadingPathItem.mId)
				{
					boolean match = false;
					for (int i = 0; i < mReceivedItemList.size(); i++)
					{
						FilePathItem item_bt = mReceivedItemList.get(i);
						
						// find record in database matching received record.
						if (FilePathItem.isFileItemEqual(item_db.mRawDataBuf, item_bt.mRawDataBuf))
						{
							match = true;
							
							// keep the database item, take file number and raw data from the received record.
							item_db.mFileNumber = item_bt.mFileNumber;
							item_db.mRawDataBuf = item_bt.mRawDataBuf;
							// Each matched received record is removed, so only new entries remain
							// to be appended below.
							mReceivedItemList.remove(i);
							
							i--;
						}
					}
					
					// this file has been deleted in media.
					if (!match)
					{						
						dellist.add(item_db.mId);
					}
				}
			}
			
			// merge two FilePathItemList.
			mFilePathItemList.addAll(mReceivedItemList);
			
			
			// delete deleted files.
			deleteTree(dellist);
			mReceivedItemList.clear();
		}
	}
	
	public boolean isMediaChanged()
	{
		return mMediaChanged;
	}
	
	synchronized public void setMediaChangedFlag(boolean hasChanged)
	{
		mMediaChanged = hasChanged;
	}	
	
	/**
	 * Clears memory and the database, then reseeds the default root, the same way the constructor
	 * does.
	 */
	private void cleanUpOldData()
	{
		mFilePathItemList.clear();
		mReceivedItemList.clear();
				
		if (!mMyDatabase.isOpen())
			mMyDatabase.open();
		mMyDatabase.removeAll();
		
		mFilePathItemList = mMyDatabase.getFilePathItemList();
		if ((null == mFilePathItemList) || (mFilePathItemList.size() <= 0)){
			mFilePathItemList = new ArrayList<FilePathItem>();
			FilePathItem item = FilePathItem.getDefaultRootItem();
			
			mFilePathItemList.add(item);
			mMyDatabase.saveFilePathItemList(mFilePathItemList);
		}
		
		resetVisitFlags();		
	}
	
	private void printLog(List<FilePathItem> list, int id)
	{
		Log.i(TAG, "-----------START(" + id + ")---------------");
		int k = 1;
		for (FilePathItem item : list)
		{
			Log.i(TAG, k++ + "." + item.mShowName);
		}
		Log.i(TAG, "-----------End(" + id + ")---------------");
	}		
	
	/**
	 * Commits the pending list, saves it, reloads it and sorts it. mReadingPathItem is looked up
	 * again because the reload replaces the item objects; it is null when a media change dropped
	 * the folder meanwhile.
	 */
	public void updateReceivedData(int id)
	{
		if (	(mReadingPathItem == null)
			||	(mReadingPathItem.mId != id)	)
		{
			mReadingPathItem = this.getFilePathItem(id);
			if (mReadingPathItem == null)
				return ;
		}

		mReadingPathItem.mIsJustVisit = true;
		commitReceiveFilePathList(id);

		// update database with received file path list.
		mMyDatabase.saveFilePathItemList(mFilePathItemList);
		

		List<FilePathItem> templist = mMyDatabase.getFilePathItemList();
		mFilePathItemList = Utils.sortFilePathItemList(templist);
		mReadingPathItem = this.getFilePathItem(id);
		if (mReadingPathItem != null)
			mReadingPathItem.mIsJustVisit = true;
	}
	
	/**
	 * Add received list to ReceivedItemList waiting for Commit.
	 * 
	 * @param pathid	Parent path id.
	 * @param list		Received items.
	 */	
	public void addReceivedFilePathItemList(int pathid, List<FilePathItem> list)
	{
		if (	(null == mReadingPathItem)
			||	(mReadingPathItem.mId != pathid)	)
		{
			mReadingPathItem = this.getFilePathItem(pathid);
		}
		
		if (mReadingPathItem != null && list != null && list.size() > 0)
		{		
			// Starts a new pending list when it is empty or belongs to a different parent. Items
			// from two folders are never mixed.
			if (	(null == mReceivedItemList)
				||	(mReceivedItemList.size() <= 0)	
				||	(mReceivedItemList.get(0).mParentId != mReadingPathItem.mId) )
			{
				mReceivedItemList = new ArrayList<FilePathItem>();
			}		

			
			// A media change discards all stored paths before the new items are added.
			if (isMediaChanged())
			{
				cleanUpOldData();
				setMediaChangedFlag(false);
			}
			
			for (int i = 0; i < list.size(); i++)
			{
				FilePathItem item = list.get(i);				
				// Every received item gets this parent and a fresh random id.
				item.mParentId = pathid;
				item.mId = getNewId();
				mReceivedItemList.add(item);					
			}	
		}				
	}		
	
	/**
	 * Get root path item.
	 * 
	 * @return			null if the list is empty.
	 */
	public FilePathItem getRootPathItem()
	{
		if ((mFilePathItemList != null) && (mFilePathItemList.size() > 0))
		{
			FilePathItem item = mFilePathItemList.get(0);
			
			// Climbs parent links from the first item until it reaches parentId -1 or finds a
			// missing parent.
			while (item.mParentId != -1)
			{
				FilePathItem temp = getFilePathItem(item.mParentId);
				if (null == temp)
					return item;
				
				item = temp;				
			}
			
			return item;
		}
		
		return null;
	}
	
	public boolean isPathJustVisited(int id)
	{
		boolean retval = false;
		for (int i = mFilePathItemList.size() - 1; i >= 0; i--)
		{
			FilePathItem item = mFilePathItemList.get(i);
			
			if (item.mId == id)
			{
				retval = item.mIsJustVisit;
				break;
			}
		}
		
		return retval;
	}
	
	public void resetPathVisitFlag(int id)
	{
		if (mFilePathItemList.size() > 0)
		{			
			// Marks items already visited, so each one is cleared at most once. The same
			// growing-list walk as deleteTree clears the flag on id and its whole subtree, without
			// removing anything.
			boolean[] flags = new boolean[mFilePathItemList.size()];
			for (int i = 0; i < flags.length; i++)
				flags[i] = false;
			
			List<Integer> list = new ArrayList<Integer>();
			list.add(id);
			
			int cycle = mFilePathItemList.size();
			while (true)
			{
				boolean foundchild = false;
				for (int i = 0; i < list.size(); i++)
				{
					int pid = list.get(i);
					boolean foundthis = false;
					
					for (int j = 0; j < mFilePathItemList.size(); j++)
					{
						if (!flags[j])
						{
							FilePathItem item = mFilePathItemList.get(j);
							
							// find sub item.
							if (item.mParentId == pid)
							{
								list.add(item.mId);
								foundchild = true;
								
								flags[j] = true;
								item.mIsJustVisit = false;
							}
							
							// find this item.
							if (item.mId == pid)
							{
								flags[j] = true;
								item.mIsJustVisit = false;
								foundthis = true;
							}
						}
										
					}
					
					if (foundthis)
					{
						list.remove(i);
						i--;
					}
				}
										 
				// this branch has no child node, end the cycle.
				if (!foundchild)
					break;
				
				if (cycle <= 0)
					break;
				cycle--;
			}			
		}
	}
	
	/**
	 * Returns the CRC stored on the last child of pathid. The result is 0 when the path has no
	 * children.
	 */
	public short getSubItemsCRC(int pathid)
	{
		short crc = 0;
		for (int i = mFilePathItemList.size() - 1; i >= 0; i--)
		{
			FilePathItem item = mFilePathItemList.get(i);
			
			if (item.mParentId == pathid)
			{
				crc = item.mSubItemsCrc;
				break;
			}
		}
		
		return crc;
	}
	
	public void resetVisitFlags()
	{
		for (int i = mFilePathItemList.size() - 1; i >= 0; i--)
		{
			FilePathItem item = mFilePathItemList.get(i);
			
			if (item.isPath())
				item.mIsJustVisit = false;
		}		
	}
	
	/**
	 * Stores the CRC on the last child of pathid and marks that child visited. Returns false when
	 * the path has no children.
	 */
	public boolean confirmPathCRC(int pathid, short crc)
	{
		new Exception("confirmPathCRC").printStackTrace();
		boolean retval = false;
		for (int i = mFilePathItemList.size() - 1; i >= 0; i--)
		{
			FilePathItem item = mFilePathItemList.get(i);
			
			if (item.mParentId == pathid)
			{
				item.mSubItemsCrc = crc;
				item.mIsJustVisit = true;
				retval = true;
				break;
			}
		}
		
		return retval;
	}
	
	/**
	 * Retries random ints until the value matches no existing id or parentId in the stored list.
	 */
	private int getNewId()
	{		
		int val;
		boolean found;
		do
		{
			val = mRandom.nextInt();
			
			found = false;
			for (int i = 0; i < mFilePathItemList.size(); i++)
			{
				if ((mFilePathItemList.get(i).mId == val) 
					|| (mFilePathItemList.get(i).mParentId == val))
				{
					found = true;
					break;
				}
			}
		}while (found);
		
		return val;
	}
	
	/**
	 * Joins the pending chunks for filename and fileid after dropping each chunk's 4-byte header.
	 * Chunks of 4 bytes or fewer are skipped. Example: chunks of 20 and 12 bytes give 16+8 = 24
	 * bytes. Returns null when the name or id is not the one being collected.
	 */
	public byte[] updateId3InfoBufList(String filename, int fileid)
	{
		byte[] totalbuf = null;
		if(mId3InfoBufList != null && mId3InfoFileName != null 
				&& mId3InfoFileName.equals(filename) && mId3InfoFileId == fileid)
		{	
			// each received buffer carries a 4 byte header.
			int totalsize = 0;
			for(int i = 0;i < mId3InfoBufList.size() ;i++)
			{
				byte[] buf = mId3InfoBufList.get(i);
				if(buf != null && buf.length > 4)
				{
					totalsize += mId3InfoBufList.get(i).length - 4;
				}
			}
			totalbuf = new byte[totalsize];
			int index = 0;
			
			for(int i = 0;i < mId3InfoBufList.size() ;i++)
			{
				byte[] buf = mId3InfoBufList.get(i);
				if(buf != null && buf.length > 4)
				{
					System.arraycopy(buf, 4, totalbuf, index, buf.length - 4);
					index += buf.length - 4;
				}
			}
			
			boolean found = false;
			if(mFilesId3InfoList != null ){
				for(int i = 0;i < mFilesId3InfoList.size();i++)
				{
					ID3v2Info info = mFilesId3InfoList.get(i);
					Log.e(TAG, "updateId3InfoBufList  info.mFileName =" + info.mFileName);
					if(info.mFileName.equals(filename) && info.mFileId == fileid){
						info.mInfoBuf = totalbuf;
						found = true;
						break;
					}
				}
			}else{
				mFilesId3InfoList = new ArrayList<ID3v2Info>();
			}
			
			if(!found){
				// Limits the cache to about 500 entries by dropping the oldest one first.
				if(mFilesId3InfoList.size() > 500){
					mFilesId3InfoList.remove(0);
				}
				
				ID3v2Info info = new ID3v2Info(mId3InfoFileName,mId3InfoFileId,totalbuf);
				mFilesId3InfoList.add(info);
			}
		}
		 return totalbuf;
		
	}
	
	/**
	 * Chunks for the same file add to the pending list. A different file first flushes the pending
	 * chunks into the cache, then starts a new collection.
	 */
	public boolean addId3InfoReceiveBuf(String filename, int fileid, byte[] buf)
	{
		if(mId3InfoFileName != null && mId3InfoFileName.equals(filename) && mId3InfoFileId == fileid)
		{
			if (mId3InfoBufList == null)
			{
				mId3InfoBufList = new ArrayList<byte[]>();
			}
			mId3InfoBufList.add(buf);
			
		}
		else
		{
			updateId3InfoBufList(mId3InfoFileName,mId3InfoFileId);
			mId3InfoFileName = filename;
			mId3InfoFileId = fileid;
			Log.e(TAG, "addId3InfoReceiveBuf  filename =" + filename);
			mId3InfoBufList = new ArrayList<byte[]>();
			mId3InfoBufList.add(buf);
			
		}
		
		return true;
	}
	
	public byte[] getID3v2InfoBuf(String filename, int fileid)
	{
		if(mFilesId3InfoList != null ){
			for(int i = 0;i < mFilesId3InfoList.size();i++)
			{
				ID3v2Info info = mFilesId3InfoList.get(i);
				Log.e(TAG, "getID3v2InfoBuf  info.mFileName =" + info.mFileName);
				if(info.mFileName.equals(filename) && info.mFileId == fileid){
					return info.mInfoBuf;
				}
			}
		}
		return null;
	}
	
	public ID3v2Info getID3v2Info(String filename, int fileid)
	{
		if(mFilesId3InfoList != null ){
			for(int i = 0;i < mFilesId3InfoList.size();i++)
			{
				ID3v2Info info = mFilesId3InfoList.get(i);
				if(info.mFileName.equals(filename) && info.mFileId == fileid){
					return info;
				}
			}
		}
		return null;
	}
	
	public void removeID3v2Info(String filename, int fileid)
	{
		if(mFilesId3InfoList != null ){
			for(int i = 0;i < mFilesId3InfoList.size();i++)
			{
				ID3v2Info info = mFilesId3InfoList.get(i);
				if(info.mFileName.equals(filename) && info.mFileId == fileid){
					mFilesId3InfoList.remove(i);
				}
			}
		}
	}
}
