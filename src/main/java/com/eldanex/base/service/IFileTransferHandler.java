package com.eldanex.base.service;

/**
 * Marker of a handler taking part in file transfers.
 */
public interface IFileTransferHandler
{
}
