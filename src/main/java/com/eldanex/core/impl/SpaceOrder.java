package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders the spaces not yet sent to a device so that a space whose parent (PARENTSPACEID) is in
 * the same list comes after that parent, as the receiver creates a comment under its parent.
 * Otherwise the given order (oldest first) is kept.
 */
final class SpaceOrder {

	private final List<Map<String, String>> spaces;

	SpaceOrder(IService service, List<Map<String, String>> unsent) {
		Map<String, Map<String, String>> byId = new HashMap<String, Map<String, String>>();
		for (Map<String, String> space : unsent) {
			byId.put(space.get(ISpace.SPACEID), space);
		}
		this.spaces = new ArrayList<Map<String, String>>(unsent.size());
		Set<Map<String, String>> placed = Collections.newSetFromMap(new IdentityHashMap<Map<String, String>, Boolean>());
		for (Map<String, String> space : unsent) {
			place(space, byId, placed);
		}
	}

	private void place(Map<String, String> space, Map<String, Map<String, String>> byId, Set<Map<String, String>> placed) {
		if (!placed.add(space)) {
			return;
		}
		Map<String, String> parent = byId.get(space.get(ISpace.PARENTSPACEID));
		if (parent != null && parent != space) {
			place(parent, byId, placed);
		}
		this.spaces.add(space);
	}

	List<Map<String, String>> getSpaces() {
		return this.spaces;
	}
}
