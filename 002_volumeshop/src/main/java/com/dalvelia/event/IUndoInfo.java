package com.dalvelia.event;

/**
 * Undo information passed to event handlers.
 */
public interface IUndoInfo
{
}
