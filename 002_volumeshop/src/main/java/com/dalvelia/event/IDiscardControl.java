package com.dalvelia.event;

/**
 * Discard control of an event handler (from EventManager.createDiscardControl).
 */
public interface IDiscardControl
{
}
