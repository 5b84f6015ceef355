package com.dalletra.encmanlite.common;

/**
 * Interface that is used for all selectable files
 */
public interface SelectableFile
{
    public Object getId ();
    public boolean isFolder ();
    public boolean isSelected ();
    public void setSelected (boolean selected);
}
