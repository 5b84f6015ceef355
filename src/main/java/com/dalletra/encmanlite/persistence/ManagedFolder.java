package com.dalletra.encmanlite.persistence;

import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a folder tree. Counters and sizes cover direct children only, and the *Rec fields
 * cache the totals over the whole subtree.
 */
public class ManagedFolder extends ManagedFile
{
	public static String	EXTENSION	= "__folder__";

	/** Optional parent folder or null */
	private ManagedFolder					parent;

	private List<ManagedFolder>				folders;
	private List<ManagedFile>				files;
	/**
	 * These counters are kept by addFile/addFolder and clear(), not derived from the lists. Adding
	 * through the returned lists leaves them unchanged.
	 */
	private int								numFiles;
	private int								numFolders;
	private long							totalByteSize;
	private String							totalStringSize;
	/**
	 * calculateRecursionData() adds onto the *Rec fields. This flag makes the getters run it once;
	 * run it again only after clear().
	 */
	private boolean							recDataPresent;
	private int								numFilesRec;
	private int								numFoldersRec;
	private int								numFilesChangedRec;
	private int								numFilesProblemRec;
	private int								numFilesDecryptedRec;
	private long							totalByteSizeRec;
	private String							totalStringSizeRec;

	/** Last modified date of the folder on disk */
	private long							actualModifiedDate;

	/**
	 * Create a ManagedFolder, whose root is in a folder in accessible folder space.
	 * 
	 * @param folder
	 *        folder
	 * @param parent
	 *        Optional parent folder; can be null.
	 */
	public ManagedFolder(File folder, ManagedFolder parent)
	{
		super(new FolderInfo(folder), folder.getAbsolutePath());
		this.parent = parent;
		folders = new ArrayList<ManagedFolder>();
		files = new ArrayList<ManagedFile>();
		this.actualModifiedDate = folder.lastModified();
	}

	public void addFile(ManagedFile file)
	{
		files.add(file);
		numFiles++;
		totalByteSize = totalByteSize + file.getByteSize();
	}

	public void addFolder(ManagedFolder folder)
	{
		this.folders.add(folder);
		this.numFolders++;
	}

	public FolderInfo getFolderInfo()
	{
		FolderInfo folderInfo = new FolderInfo(this.getAccessibleFile());
		return folderInfo;
	}

	public void clear()
	{
		folders.clear();
		files.clear();
		numFiles = 0;
		numFolders = 0;
		totalByteSize = 0L;
		totalStringSize = null;
		recDataPresent = false;
		numFilesRec = 0;
		numFoldersRec = 0;
		numFilesChangedRec = 0;
		numFilesProblemRec = 0;
		numFilesDecryptedRec = 0;
		totalByteSizeRec = 0L;
		totalStringSizeRec = null;
	}

	public static List<String> getPathPieces(String path)
	{
		// The app's decrypted directory is folded into the single piece "*And...*", and
		// buildPath() expands it back. The leading "/" yields an empty first element, which the
		// loop skips. Example: "/mnt/sd/Android/data/com.dalletra.encmanlite/decrypted/x" gives
		// [mnt, sd, *And...*, x].
		path = path.replace("/Android/data/com.dalletra.encmanlite/decrypted", "/*And...*");
		String[] piece = path.split("/");
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 1 ; i < piece.length ; ++i)
		{
			ret.add(piece[i]);
		}
		return ret;
	}

	/**
	 * Add a managed file (rarely a folder) to this managed folder.
	 * 
	 * @param child
	 *        The managed file to attach
	 */
	public void addInRootLevel(final ManagedFile child)
	{
		List<String> pieces = getPathPieces(child.getAccessibleFilePath());
		// The first piece becomes a direct child of this folder. For [mnt, sd, a, f.txt], the
		// folders mnt, sd and a are created or reused, and f.txt is added to a.
		addInLevel(child, pieces, 1); // first level below the root is 1
	}

	/**
	 * Add a managed file to this managed folder.
	 * 
	 * @param child
	 *        The managed file to attach
	 * @param pieces
	 *        All pieces of the path of the managed file.
	 * @param level
	 *        The first level below the root folder is 1.
	 */
	private void addInLevel(final ManagedFile child, final List<String> pieces, int level)
	{
		// When level equals the piece count, the remaining last piece is the file name itself.
		if (level == pieces.size())
		{
			this.addFile(child);
		}
		else
		{
			String currentDir = pieces.get(level - 1);
			ManagedFolder folder = null;
			for (ManagedFolder f : folders)
			{
				// getFileName() maps the app's decrypted folder to "*And...*", so it matches the
				// placeholder piece.
				if (currentDir.equals(f.getFileName()))
				{
					folder = f;
					break;
				}
			}
			if (folder == null)
			{
				// The new folder gets the real path of the first 'level' pieces, with the
				// placeholder expanded.
				folder = new ManagedFolder(new File(buildPath(pieces, level)), this);
				this.addFolder(folder);
			}
			folder.addInLevel(child, pieces, level + 1);
		}
	}

	/**
	 * There is a lot of distinction: E or I status; encrypted file exists; decrypted file exists.
	 * 
	 * @return an array of length 3 with the following indexes:
	 *         0 -> num files decrypted;
	 *         1 -> num files decrypted that were changed;
	 *         2 -> Files having one of the problems.
	 */
	public int[] getNumFilesStatus()
	{
		int[] ret = { 0, 0, 0 };
		for (ManagedFile file : files)
		{
			// Only status "E" files with an existing encrypted file can count as decrypted. Any
			// other status, or a missing encrypted file, counts as a problem.
			if ("E".equals(file.status))
			{
				if (file.encExists())
				{
					if (file.decryptedFileExists())
					{
						ret[0]++;
						if (file.isActualUnchanged() == false)
						{
							ret[1]++;
						}
					}
				}
				else
				{
					ret[2]++;
				}
			}
			else
			{
				ret[2]++;
			}
		}
		return ret;
	}

	/**
	 * Calculate file counts and byte sizes of this folder including all sub folders.
	 */
	public void calculateRecursionData()
	{
		for (ManagedFolder folder : folders)
		{
			if (!folder.recDataPresent)
				folder.calculateRecursionData();
			this.numFilesRec += folder.numFilesRec;
			this.numFoldersRec += folder.numFoldersRec;
			this.numFilesChangedRec += folder.numFilesChangedRec;
			this.numFilesProblemRec += folder.numFilesProblemRec;
			this.numFilesDecryptedRec += folder.numFilesDecryptedRec;
			this.totalByteSizeRec += folder.totalByteSizeRec;
		}
		// Own direct counts are added after the children's totals. numFoldersRec therefore counts
		// every folder below this one, but not this one.
		this.numFilesRec += this.numFiles;
		this.numFoldersRec += this.numFolders;
		this.totalByteSizeRec += this.totalByteSize;
		int[] n = this.getNumFilesStatus();
		this.numFilesDecryptedRec += n[0];
		this.numFilesChangedRec += n[1];
		this.numFilesProblemRec += n[2];
		recDataPresent = true;
	}

	/**
	 * Find a folder that is identical with this subFolderPath relatively to this folder.
	 * 
	 * @param subFolderPath
	 *        Path that buids the root of subFolder
	 * @return The found ManagedFolder or null.
	 */
	public ManagedFolder findSubFolder(String subFolderPath)
	{
		List<String> pieces = getPathPieces(subFolderPath);
		return findSubFolder(pieces, 0);
	}

	/**
	 * Find a folder.
	 * 
	 * @param pieces
	 *        All pieces of the path of the managed file.
	 * @param level
	 *        The first level below this ManagedFolder is 0.
	 * @return The found ManagedFolder or null.
	 */
	private ManagedFolder findSubFolder(final List<String> pieces, int level)
	{
		// Unlike addInLevel(), indexing here starts at 0, and an empty piece list returns this
		// folder.
		if (level == pieces.size())
		{
			return this; // this is the target folder
		}
		else if (level < pieces.size())
		{
			String currentDir = pieces.get(level);
			ManagedFolder folder = null;
			for (ManagedFolder f : folders)
			{
				if (currentDir.equals(f.getFileName()))
				{
					folder = f;
					break;
				}
			}
			if (folder == null)
			{
				return null;
			}
			else
			{
				return folder.findSubFolder(pieces, level + 1);
			}
		}
		else
		{
			// Should not happen!
			return null;
		}
	}

	/**
	 * Descend through folders containing only a single sub folder and return the first
	 * folder that contains a single file or more than one child.
	 * 
	 * @return ManagedFolder or null, if the folder is empty.
	 */
	public ManagedFolder getFirstWithSiblings()
	{
		int sum = this.numFiles + this.numFolders;
		// A single child that is a file stops the descent and returns this folder. No children at
		// all returns null.
		if (sum == 1)
		{
			if (this.numFolders == 1)
			{
				return this.folders.get(0).getFirstWithSiblings();
			}
		}
		else if (sum <= 1)
		{
			return null;
		}
		return this;
	}

	@Override
	public boolean isFolder()
	{
		return true;
	}

	public ManagedFolder getParent()
	{
		return parent;
	}

	@Override
	public String getExtension()
	{
		return EXTENSION;
	}

	@Override
	public String getFileName()
	{
		String ret = super.getFileName();
		if ("decrypted".equals(ret) && getFilePath().endsWith("/Android/data/com.dalletra.encmanlite/decrypted"))
		{
			ret = "*And...*";
		}
		return ret;
	}

	/**
	 * Get the list of all children (folders and files) of this folder.
	 * 
	 * @return List of all children (folders and files) of this folder.
	 */
	public List<ManagedFile> getFoldersAndFilesSorted()
	{
		final List<ManagedFile> ret = new ArrayList<ManagedFile>(folders.size() + files.size());
		// Sorts the shared folder list in place, so getFoldersOnly() sees the new order too. Files
		// stay in insertion order.
		Collections.sort(folders);
		ret.addAll(folders);
		ret.addAll(files);
		return ret;
	}

	/**
	 * Get a list for all sub folders only.
	 * 
	 * @return a list for all sub folders.
	 */
	public List<ManagedFolder> getFoldersOnly()
	{
		return folders;
	}

	/**
	 * Get a list for all files only.
	 * 
	 * @return a list for all files.
	 */
	public List<ManagedFile> getFilesOnly()
	{
		return files;
	}

	/**
	 * Get the list for all files, also for those in sub folders!
	 */
	public List<ManagedFile> getRecursiveFiles()
	{
		// Files from subfolders come before this folder's own files.
		List<ManagedFile> ret = new ArrayList<ManagedFile>(this.files.size() * 2);
		for (ManagedFolder folder : this.folders)
		{
			ret.addAll(folder.getRecursiveFiles());
		}
		for (ManagedFile file : this.files)
		{
			ret.add(file);
		}
		return ret;
	}

	/**
	 * Return number of files in this folder (not including files in sub folders).
	 * 
	 * @return number of files in this folder
	 */
	public int getNumberOfFiles()
	{
		// This uses the list size, while getNumberOfSubFolders() returns the counter.
		return this.files.size();
	}

	/**
	 * Return number of sub folders.
	 * 
	 * @return number of sub folders
	 */
	public int getNumberOfSubFolders()
	{
		return numFolders;
	}

	@Override
	public long getByteSize()
	{
		return totalByteSize;
	}

	@Override
	public String getStringSize()
	{
		if (totalStringSize == null)
		{
			// Computed on first call and cached; clear() resets the cache.
			totalStringSize = TextUtil.sizeToString(totalByteSize);
		}
		return totalStringSize;
	}

	public int getNumFilesRec()
	{
		if (!recDataPresent)
			calculateRecursionData();
		return this.numFilesRec;
	}

	public int getNumFoldersRec()
	{
		if (!recDataPresent)
			calculateRecursionData();
		return this.numFoldersRec;
	}

	public int getNumFilesDecryptedRec()
	{
		if (!recDataPresent)
			calculateRecursionData();
		return this.numFilesDecryptedRec;
	}

	public int getNumFilesProblemRec()
	{
		if (!recDataPresent)
			calculateRecursionData();
		return this.numFilesProblemRec;
	}

	public int getNumFilesChangedRec()
	{
		if (!recDataPresent)
			calculateRecursionData();
		return this.numFilesChangedRec;
	}

	public long getTotalByteSizeRec()
	{
		if (!recDataPresent)
			calculateRecursionData();
		return this.totalByteSizeRec;
	}

	public String getTotalStringSizeRec()
	{
		if (totalStringSizeRec == null)
		{
			totalStringSizeRec = TextUtil.sizeToString(getTotalByteSizeRec());
		}
		return totalStringSizeRec;
	}

	@Override
	public long getActualModifiedDate()
	{
		return actualModifiedDate;
	}

	/**
	 * Answer the question, if there are unprotected files, i.e. files that are currently decrypted.
	 * 
	 * @return true, if no file of this folder and its sub folders is decrypted.
	 */
	public boolean allAreSafe()
	{
		return (0 == getNumFilesDecryptedRec());
	}

	// PRIVATE

	/**
	 * Build the path, that belongs to a splitted path and level.
	 * If a split part is "*And...*" it is substituted by "/Android/data/com.dalletra.encmanlite/decrypted".
	 * 
	 * @param pieces
	 *        the pieces (splitted by "/")
	 * @param level
	 *        The level (1..pieces.lenght)
	 * @return The build path.
	 */
	private static String buildPath(List<String> pieces, int level)
	{
		// Joins the first 'level' pieces, each with a leading "/". Example: [mnt, *And...*, x] at
		// level 2 gives "/mnt/Android/data/com.dalletra.encmanlite/decrypted".
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < level ; i++)
		{
			String p = pieces.get(i);
			if (p.equals("*And...*"))
			{
				sb.append("/Android/data/com.dalletra.encmanlite/decrypted");
			}
			else
			{
				sb.append("/").append(p);
			}
		}
		return sb.toString();
	}
}
