package com.eldanex.base.http;

/**
 * The handlers that the local HTTP server hands its requests to.
 */
public interface IHttpService {

	void putMessage(HttpRequest request, HttpResponse response);

	void getMessage(HttpRequest request, HttpResponse response);

	void action(HttpRequest request, HttpResponse response);

	void get(HttpRequest request, HttpResponse response) throws Exception;

	void post(HttpRequest request, HttpResponse response) throws Exception;

	void close();
}
