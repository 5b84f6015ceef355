package com.dalletra.encmanlite.common;

/** Callback for an action to perform. */
public interface PostAction
{
    public void perform ();
}
