package com.dalletra.encmanlite.persistence;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dalletra.encmanlite.ui.UiHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parsing of Android mounts file ("/proc/mounts").
 */
public class MountPointLookup
{
	/**
	 * Define ordering of file system roots.
	 * Root, that are sub directories of the other root has a higher position in list.
	 */
	private static Comparator<FileSystemInfo> comparator = new Comparator<FileSystemInfo>()
	{

		@Override
		public int compare(FileSystemInfo lhs, FileSystemInfo rhs)
		{
			// A root that starts with the other sorts first, e.g. "/storage/emulated/0" before
			// "/storage/emulated". This is a plain string prefix, so "/mnt/sdcard2" also counts as
			// nested in "/mnt/sdcard".
			if (lhs.getRoot().startsWith(rhs.getRoot())) return -1;
			else if (rhs.getRoot().startsWith(lhs.getRoot())) return 1;
			else return lhs.getRoot().compareTo(rhs.getRoot());
		}
	};

	public static String getDefaultStorageCardPath ()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Fetch and parse all currently mounted file systems.
	 *
	 * @return List of all external storage devices.
	 */
	public static List<FileSystemInfo> fetchMountPoints()
	{
		// This fallback is used when /proc/mounts cannot be read, and appended when it lacks the
		// default path.
		FileSystemInfo defaultStoragePath = new FileSystemInfo(getDefaultStorageCardPath(), "xfat");
		ArrayList<FileSystemInfo> mountPointsList = new ArrayList<FileSystemInfo>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "UTF-8"));
		} catch (Exception e)
		{
			Log.e("encmanlite.UI", "Failed to open /proc/mounts", e);
			// This path returns before FileSystemInfo.setDefault() is called.
			mountPointsList.add(defaultStoragePath);
			return mountPointsList;
		}
		// There may be 4 or 6 columns per row. We are interested in the second, third and 4th
		// column, which have content like: /mnt/thirdparty vfat ro,nosuid,nodev,relatime,uid=1000,gid=1026,fmask=0002,dmask=0002,shortname=mixed,utf8,errors=remount-ro
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// e.g. line:
				// /dev/block/mmcblk0p31 /storage/sdcard1 vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0002,dmask=0002,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
				String[] parts = line.split(" +"); // 2 or more spaces merged -> check different elements
				if (parts.length >= 4)
				{
					String mountPoint = parts[1];
                    String fsType = parts[2];
					String option = parts[3]; // options,...

					// Only read-write mounts of these types are taken; "ro" mounts are skipped.
					if ((fsType.endsWith("fat") || fsType.equals("tntfs") || fsType.equals("fuse") || fsType.equals("sdcardfs") || fsType.equals("esdfs"))
							&& option.startsWith("rw"))
					// Ignore /obb
					{
                        // existence of a mount point is not a guarantee for read access
						if (mountPoint.endsWith("/obb") == false)
						{
							FileSystemInfo fsi = new FileSystemInfo(mountPoint, fsType);
							// A mount point is kept only if it is readable.
							if (fsi.isCanRead())
								mountPointsList.add(fsi);
						}
					}
				}
			}
		} catch (Exception e)
		{
			// Entries collected before a parse error are still used.
			Log.e("encmanlite.UI", "Failed to parse /proc/mounts", e);
		} finally
		{
			try
			{
				reader.close();
			} catch (Exception e)
			{
			}
		}
        //
        // If there are both paths "/storage/emulated/<n>" and "/storage/emulated/legacy",
        // we want to use "/storage/emulated/<n>" and keep "legacy" as an alias
        //
        FileSystemInfo emulatedN = null;
        for (FileSystemInfo fsi : mountPointsList)
        {
            // The pattern must match the whole root, so both "/storage/emulated/0" and
            // "/storage/emulated/10" qualify. The first match is used.
            if (fsi.getRoot().matches("/storage/emulated/[0-9].*"))
            {
                emulatedN = fsi;
                break;
            }
        }
        if (emulatedN != null)
        {
            // search "/storage/emulated/legacy"
            FileSystemInfo legacy = null;
            for (FileSystemInfo fsi : mountPointsList)
            {
                if (fsi.getRoot().equalsIgnoreCase("/storage/emulated/legacy"))
                {
                    legacy = fsi;
                    break;
                }
            }
            // "legacy" is folded into the numbered root as an alias, and only when such a root
            // exists.
            if (legacy != null)
            {
                mountPointsList.remove(legacy);
                emulatedN.addAlias(legacy.getRoot());
            }
        }
		//
        // FINISH / REFINE 
        //
		if (mountPointsList.isEmpty() == false)
		{
			// now check, if the mountPointsList is containing the default external path
			boolean defaultIsContained = false;
			for (FileSystemInfo fsi : mountPointsList)
			{
				// This is an exact string comparison. After this block the list is never empty and
				// a default has been set.
				if (fsi.getRoot().equals(defaultStoragePath.getRoot()))
				{
					defaultIsContained = true;
					FileSystemInfo.setDefault(fsi);
					break;
				}
			}
			if (defaultIsContained == false)
			{
				mountPointsList.add(defaultStoragePath);
				FileSystemInfo.setDefault(defaultStoragePath);
			}
		}
		else
		{
			mountPointsList.add(defaultStoragePath);
			FileSystemInfo.setDefault(defaultStoragePath);
		}
		
		// we want to have the most nested parts in front ...
		Collections.sort(mountPointsList, comparator);
		return mountPointsList;
	}

    /**
     * Writes HTML line breaks. The HOLO and KITKAT flags gate the Environment and Context calls
     * that follow.
     */
    public static void dumpExternalFilesDirs(StringBuilder b, Context context)
    {
        b.append("DefaultStorageCardPath: ").append(getDefaultStorageCardPath()).append("<br />\n");
        b.append("ExternalStorageDirectory: ").append(Environment.getExternalStorageDirectory()).append("<br />\n");
        b.append("ExternalStorageState: ").append(Environment.getExternalStorageState()).append("<br />\n");
        if (UiHelper.HOLO)
        {
            b.append("isExternalStorageEmulated: ").append(Environment.isExternalStorageEmulated()).append("<br />\n");
            b.append("isExternalStorageRemovable: ").append(Environment.isExternalStorageRemovable()).append("<br />\n");
        }
        b.append("RootDirectory: ").append(Environment.getRootDirectory()).append("<br />\n");
        b.append("DataDirectory: ").append(Environment.getDataDirectory()).append("<br />\n");
        b.append("<br />\n");
        b.append("ExternalFilesDir: ").append(context.getExternalFilesDir(null)).append("<br />\n");
        if (UiHelper.KITKAT)
        {
            File[] files = context.getExternalFilesDirs(null);
            if (files != null)
            {
                int i = 1;
                for (File file : files)
                {
                b.append("ExternalFilesDirs[").append(i++).append("]: ")
                    .append(file == null ? "NULL" : file.getAbsolutePath()).append("<br />\n");
                }
            }
            else
            {
                b.append("ExternalFilesDirs: NULL<br />\n");
            }
        }
        b.append("<br />\n");
    }

    public static void dumpMountPointInfos(StringBuilder b)
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "UTF-8"));
        }
        catch (Exception e)
        {
            b.append(e.toString());
            return;
        }
        // There may be 4 or 6 columns per row. We are interested in the second, third and 4th
        // column, which have content like: /mnt/thirdparty vfat ro,nosuid,nodev,relatime,uid=1000,gid=1026,fmask=0002,dmask=0002,shortname=mixed,utf8,errors=remount-ro
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                b.append(line).append("<br />\n");
                String[] parts = line.split(" +"); // 2 or more spaces merged -> check different elements
                // Unlike fetchMountPoints(), 3 fields are enough. Each output line is
                // "#fields#type#rw-flag-or-null#mountpoint#canRead".
                if (parts.length >= 3)
                {
                    String mountPoint = parts[1];
                    File mountPointFile = new File(mountPoint);
                    String fsType = parts[2];
                    String option = (parts.length >= 4) ? parts[3] : null;
                    b.append("  ")
                    .append("#").append(parts.length)
                    .append("#").append(fsType)
                    .append("#").append(option == null ? "null" : option.startsWith("rw"))
                    .append("#").append(mountPoint)
                    .append("#").append(mountPointFile.canRead())
                    .append("<br />\n");
                }
            }
        }
        catch (Exception e)
        {
            Log.e("encmanlite.UI", "Failed to parse /proc/mounts", e);
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
