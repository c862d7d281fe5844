package com.eldanex.base.service;

/**
 * Marker of the stream helpers (FileTransferUtil).
 */
public interface IIO
{
}
