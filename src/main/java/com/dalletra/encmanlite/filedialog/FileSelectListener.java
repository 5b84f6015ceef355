/*
 * Callback contract to accept a chosen file or test selectability.
 */
package com.dalletra.encmanlite.filedialog;

import java.io.File;

public interface FileSelectListener {

    public boolean fileIsSelected(File file);

    public boolean fileCanBeSelected(File file);
}
