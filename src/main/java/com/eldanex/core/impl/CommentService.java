/*
 * Stores and reads comments as child spaces of a parent space through the service's space service.
 * addComment checks that the parent exists and then adds a comment-type space under it.
 * getComments fetches comment spaces by type and parent, ordered by creation time, and
 * getCommentsXml turns that list into a <comments> document. deleteComments removes each fetched
 * comment space in turn.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.ICommentsService;
import com.eldanex.core.service.IService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommentService implements ICommentsService {

	IService service;

	public CommentService(IService service) {
		this.service = service;
	}

	/**
	 * Returns false without writing anything when no space has the given id; otherwise it returns
	 * whatever addSpace returns. The new id is built from the text of the current date, and the
	 * creation time passed is the current time in milliseconds.
	 */
	final boolean addComment(String spaceid, String userid, String name, String text) {
		String parentSpace = spaceid;

		if(service.getSpaceService().getSpaceById(parentSpace).isEmpty())
			return false;

		String commentSpace = SpaceService.createSpaceID("comment", ISpace.SPACE_TYPE_COMMENT, new Date().toString());

		return service.getSpaceService().addSpace(parentSpace, commentSpace, userid, name, text, ISpace.SPACE_TYPE_COMMENT, new Date().getTime());
	}

	private List<Map<String, String>> getComments(String spaceid) {
		Map<String, String> constraints = new HashMap<String, String>();
		// The type is matched as the decimal text of the comment type byte, because the constraint
		// map holds only strings.
		constraints.put(ISpace.TYPE, Byte.toString(ISpace.SPACE_TYPE_COMMENT));
		constraints.put(ISpace.PARENTSPACEID, spaceid);

		List<Map<String, String>> comments = service.getSpaceService().getSpaces(constraints, ISpace.CREATED, true, false);

		return comments;
	}

	public final String getCommentsXml(String spaceid) {
		XMLUtil xmlUtil = new XMLUtil();

		List<Map<String, String>> comments = getComments(spaceid);

		StringBuilder xml = new StringBuilder();
		xml.append("<comments>");

		if(!comments.isEmpty()) {
			Map<String, String> currentMap = null;

			int startCount = 0;

			// only the latest 100 comments are included
			if(comments.size() > 100)
				startCount = comments.size() - 100;

			// For example, 250 comments give startCount 150, so entries 150 through 249 are
			// written, which are the last 100 in the returned order.
			for(int i = startCount; i < comments.size(); i++) {
				xml.append("<comment>");
				try {

					currentMap = comments.get(i);
					String value = null;

					for(String key : currentMap.keySet()) {
						value = currentMap.get(key);

						xml.append(XMLUtil.xmlTag(key, value));
					}

					// After every stored field has been copied as its own tag, an extra owner tag
					// is added holding the full name looked up for the owner id. If one comment
					// throws, it keeps the tags written so far, still gets its closing tag, and
					// the loop moves on.
					xml.append(XMLUtil.xmlTag(ISpace.OWNER, service.getContactsService().getFullName(currentMap.get(ISpace.OWNER))));
				} catch (Exception e) {}
				xml.append("</comment>");
			}
		}

		xml.append("</comments>");

		return xml.toString();
	}

	private void deleteComments(String spaceid, boolean immediateRemoval) {
		List<Map<String, String>> spaces = getComments(spaceid);
		// Each comment is deleted on its own, so a failing deletion does not stop the rest.
		for (Map<String, String> space : spaces) {
			try {
				String commetnSpaceId = space.get(ISpace.SPACEID);
				service.getSpaceService().deleteSpace(commetnSpaceId, immediateRemoval);
			} catch (Exception e) {}
		}
	}

}
