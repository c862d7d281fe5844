/*
 * Stores space memberships, one record per space, user and device, through a MemberTable, and
 * tells the files service when members join. Adding a member, or replacing a user's "default"
 * device with a real one, calls FilesService.handleMemberAdded. That call creates the status rows
 * the new device needs for files already in the space. Reads list memberships by space or by user,
 * and by device when one is given.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.core.persistence.IMembersPersistenceService;
import com.eldanex.persistence.sql.file.MemberTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Database implementation for Member Persistence Service
 * 
 *
 */
public class MembersService implements IMembersPersistenceService {

	/**
	 * Every membership read and write goes through this table; sqlService is used only to reach
	 * the files service.
	 */
	MemberTable membersTable;
	ISQLService sqlService;
	IDatabaseService dbService;

	public MembersService(ISQLService sqlService, IDatabaseService dbService) throws Exception {
		this.sqlService = sqlService;
		this.dbService = dbService;
		this.membersTable = new MemberTable(dbService);
	}

	@Override
	public void replaceDefaultDeviceWithDeviceID(String userid, String deviceid) {
		// get all the spaces where this is a member

		List<Map<String, String>> membershipRecords = membersTable.listDefaultMembers(userid);

		// replace
		membersTable.setDefaultDevice(userid, deviceid);

		// The list was read before setDefaultDevice ran, so it still names every space where the
		// user had the "default" device. Each of those spaces now gets handleMemberAdded with the
		// real device id, which that method skips for "default".
		for (Map membershipRecord : membershipRecords) {
			try {

				// Only records whose USERID matches the argument, ignoring case, are handled.
				if (((String) membershipRecord.get(IUser.USERID)).equalsIgnoreCase(userid)) {
					try {
						// A failure for one space is swallowed so the other spaces are still
						// handled.
						sqlService.getFilesService().handleMemberAdded(((String) membershipRecord.get(ISpace.SPACEID)),
								userid, deviceid);
					} catch (Exception ex) {

					}
				}

			} catch (Exception ex) {
			}

		}
	}

	@Override
	public void addMember(String spaceid, String userid, String deviceid) {
		membersTable.addMember(spaceid, userid, deviceid);
		// The membership is stored first, then the files service queues existing files for the new
		// member.
		sqlService.getFilesService().handleMemberAdded(spaceid, userid, deviceid);

	}

	@Override
	public void deleteMembers(String spaceid) {
		membersTable.removeSpaceMembers(spaceid);

	}

	@Override
	public void deleteMember(String spaceid, String userid, String deviceid) {
		membersTable.removeMember(spaceid, userid, deviceid);
	}

	@Override
	public List<Map<String, String>> getMembers(String spaceid) {
		return membersTable.listMembersBySpace(spaceid);
	}

	@Override
	public List<Map<String, String>> getSpaces(String userid) {
		return membersTable.listMembersByUser(userid);
	}

	@Override
	public List<Map<String, String>> getSpaces(String userid, String deviceid) {
		List<Map<String, String>> spaces = new ArrayList<Map<String, String>>();
		for (Map<String, String> member : membersTable.listMembersByUser(userid)) {
			// The comparison ignores case and calls equalsIgnoreCase on deviceid, so a null
			// deviceid throws instead of matching.
			if (deviceid.equalsIgnoreCase(member.get(IUser.DEVICEID))) {
				spaces.add(member);
			}
		}
		return spaces;
	}

	@Override
	public boolean isMember(String spaceid, String userid, String deviceid) {
		return membersTable.memberExists(spaceid, userid, deviceid);
	}

}
