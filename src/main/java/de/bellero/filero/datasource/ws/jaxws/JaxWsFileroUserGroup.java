/*
 * Wraps a web-service group for the AbstractFileroUserGroup model, passing id, name and
 * description straight to and from GroupType. Members are held as key/value pairs: getMemberIds
 * parses each pair's name as a numeric id, and getMembers returns each pair's value, both in the
 * service's list order.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.GroupType;
import com.filero4.jaxws.KeyValuePairType;

import de.bellero.filero.datasource.impl.AbstractFileroUserGroup;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.List;

public class JaxWsFileroUserGroup extends AbstractFileroUserGroup {

	private final GroupType wsGroup;

	JaxWsFileroUserGroup(GroupType wsGroup) {
		ArgChecks.notNull(wsGroup, "wsGroup");
		this.wsGroup = wsGroup;
	}

	GroupType getWsGroup() {
		return wsGroup;
	}

	@Override
	public long getId() {
		// A service object whose id is still unset counts as new.
		return wsGroup.getId() != null ? wsGroup.getId() : 0L;
	}

	@Override
	public boolean isNew() {
		// Same rule as for users: an unset id reads as 0, and any id of 0 or less counts as new.
		return getId() <= 0;
	}

	@Override
	protected void setId(long id) {
		wsGroup.setId(Long.valueOf(id));
	}

	@Override
	public String getName() {
		return wsGroup.getName();
	}

	@Override
	public void setName(String name) {
		wsGroup.setName(name);
	}

	@Override
	public String getDescription() {
		return wsGroup.getDescription();
	}

	@Override
	public void setDescription(String description) {
		wsGroup.setDescription(description);
	}

	@Override
	public List<String> getMembers() {
		// A new list on each call, so changing it does not change the group.
		List<String> members = new ArrayList<>(wsGroup.getMembers().size());
		for (KeyValuePairType pair : wsGroup.getMembers()) {
			members.add(pair.getValue());
		}
		return members;
	}

	@Override
	public List<Long> getMemberIds() {
		List<Long> members = new ArrayList<>(wsGroup.getMembers().size());
		for (KeyValuePairType pair : wsGroup.getMembers()) {
			// The pair name must be a decimal number, such as "17", which gives 17L; any other
			// text throws NumberFormatException.
			members.add(Long.parseLong(pair.getName()));
		}
		return members;
	}

}
