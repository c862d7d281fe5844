package com.eldanex.base.file;

public interface TransportMarker {
}
