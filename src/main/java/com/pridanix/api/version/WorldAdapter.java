/*
 * Gets and sets block data at a position in a platform world.
 */
package com.pridanix.api.version;

public interface WorldAdapter
{
    Object getBlock(Object platformWorld, Object position);
    Object setBlock(Object platformWorld, Object position, Object blockData);
}
