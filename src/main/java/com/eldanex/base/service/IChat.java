/*
 * Adds no members, so implementing it is implementing TransportMarker under this extra type name.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.TransportMarker;

public interface IChat extends TransportMarker
{
}
