package com.eldanex.core.service;

/**
 * The comments of a space.
 */
public interface ICommentsService {

    public String getCommentsXml(String spaceid);
}
