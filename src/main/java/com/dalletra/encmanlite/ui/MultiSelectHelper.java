/*
 * Keeps a set of selected files and mirrors membership into each file's own selected flag, so that
 * views reading the flag agree with the set. lastSelected is the anchor for range selection:
 * addSelection sets it, while removal and the bulk list operations reset it to null. reSelect
 * moves the selection onto a freshly loaded list by matching ids, so selection survives a reload
 * that creates new objects. getSelectedFiles returns the live set, so callers that change it
 * bypass the selected flags.
 */
package com.dalletra.encmanlite.ui;

import com.dalletra.encmanlite.common.SelectableFile;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Multi File Selection is done here.
 *
 * @param <T>
 *            Can be ManagedFile or ManagedFolder
 */
public class MultiSelectHelper
		<T extends SelectableFile>
{
	/**
	 * Membership follows T's equals and hashCode, and adding an already selected file has no
	 * effect.
	 */
	protected HashSet<T> selectedFiles = new HashSet<T>();

	protected T       lastSelected  = null;

	public void addSelection(T file)
	{
		selectedFiles.add(file);
		lastSelected = file;
		file.setSelected(true);
	}

	public void removeSelection(T file)
	{
		selectedFiles.remove(file);
		// The anchor is cleared even when the removed file was not the anchor.
		lastSelected = null;
		file.setSelected(false);
	}

	public void clearSelection()
	{
		Iterator<T> iter = selectedFiles.iterator();
		while (iter.hasNext())
		{
			T file = iter.next();
			file.setSelected(false);
		}
		selectedFiles.clear();
		lastSelected = null;
	}

	/**
	 * Folders are skipped, and selected files that are not in the given list stay selected.
	 */
	public void selectAll(List<T> files)
	{
		Iterator<T> iter = files.iterator();
		while (iter.hasNext())
		{
			T file = iter.next();
			if (!file.isFolder())
			{
				selectedFiles.add(file);
				file.setSelected(true);
			}
		}
		lastSelected = null;
	}

	public void selectNone(List<T> files)
	{
		Iterator<T> iter = files.iterator();
		while (iter.hasNext())
		{
			T file = iter.next();
			selectedFiles.remove(file);
			file.setSelected(false);
		}
		lastSelected = null;
	}

	/**
	 * Selected folders are deselected, but unselected folders are never added, matching selectAll.
	 */
	public void selectInverse(List<T> files)
	{
		Iterator<T> iter = files.iterator();
		while (iter.hasNext())
		{
			T file = iter.next();
			if (selectedFiles.contains(file))
			{
				selectedFiles.remove(file);
				file.setSelected(false);
			}
			else
			{
				if (!file.isFolder())
				{
					selectedFiles.add(file);
					file.setSelected(true);
				}
			}
		}
		lastSelected = null;
	}

	public void selectRange(List<T> files, T clicked)
	{
		// With no anchor the range starts at index 0; otherwise iFrom waits for the first match of
		// either the clicked file or the anchor.
		int iFrom = lastSelected == null ? 0 : -1;
		int iTo = -1;
		for (int i=0; i < files.size(); i++)
		{
			T file = files.get(i);
			// Matching uses reference identity, not equals. For example, an anchor at index 5 and
			// a click at index 2 give iFrom 2 and iTo 5, which selects 2 through 5. With no anchor
			// and a click at 3 the result is 0 through 3. If the click is on the anchor itself, or
			// either file is absent, iTo stays -1 and nothing is selected.
			if (file == clicked)
			{
				if (iFrom >= 0)
				{
					iTo = i;
					break;
				}
				iFrom = i;
			}
			else if (file == lastSelected)
			{
				if (iFrom >= 0)
				{
					iTo = i;
					break;
				}
				iFrom = i;
			}
		}
		// Select starts now...
		for (int i=iFrom; i <= iTo; i++)
		{
			T file = files.get(i);
			selectedFiles.add(file);
			file.setSelected(true);
		}
	}

	/**
	 * Correct selected state from files to this selection by id
	 */
	public void reSelect(List<T> files)
	{
		// Ids are collected first because the old objects are about to be dropped; only getId
		// equality links old selections to the new list.
		HashSet<Object> selectedIds = new HashSet<Object>(selectedFiles.size());
		Iterator<T> iterOld = selectedFiles.iterator();
		while (iterOld.hasNext())
		{
			T file = iterOld.next();
			selectedIds.add(file.getId());
		}
		// Clear selection
		selectedFiles.clear();
		// And select again the previous ones using the new list "files"
		Iterator<T> iterNew = files.iterator();
		while (iterNew.hasNext())
		{
			T file = iterNew.next();
			// addSelection sets the flag on the new object and leaves lastSelected at the last
			// file re-added.
			if (selectedIds.contains(file.getId()))
				addSelection(file);
		}
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public HashSet<T> getSelectedFiles()
	{
		return selectedFiles;
	}

	public int size()
	{
		return selectedFiles.size();
	}

	public Iterator<T> iterator()
	{
		return selectedFiles.iterator();
	}

	/**
	 * HashSet iteration order is unspecified, so "first" means an arbitrary selected file, or null
	 * when nothing is selected.
	 */
	public T  getFirst()
	{
		Iterator<T> iter = iterator();
		if (iter.hasNext())
		{
			return iter.next();
		}
		return null;
	}

	public T  getLastSelected()
	{
		return lastSelected;
	}
}
