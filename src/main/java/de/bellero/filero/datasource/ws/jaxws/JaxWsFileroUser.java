/*
 * Adapts a web-service user definition to the AbstractFileroUser model. Each getter and setter
 * reads or writes one field of the wrapped UserDefType, so edits go straight into the object that
 * getWsUserDef returns and no separate copy of the state is kept. Whether a user is new is derived
 * from its id alone.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.filero4.jaxws.UserDefType;

import de.bellero.filero.datasource.impl.AbstractFileroUser;
import de.bellero.filero.datasource.util.ArgChecks;

public class JaxWsFileroUser extends AbstractFileroUser {

	/**
	 * The only holder of the user's state; every accessor delegates to it.
	 */
	private final UserDefType wsUser;

	JaxWsFileroUser(UserDefType wsUser) {
		// Rejects a null service object, because every accessor dereferences it.
		ArgChecks.notNull(wsUser, "wsUser");
		this.wsUser = wsUser;
	}

	UserDefType getWsUserDef() {
		return wsUser;
	}

	@Override
	public long getId() {
		// A service object whose id is still unset counts as new.
		return wsUser.getId() != null ? wsUser.getId() : 0L;
	}

	@Override
	public boolean isNew() {
		// An unset id reads as 0 and counts as new, as does any negative id; an id of 42 is not
		// new.
		return getId() <= 0;
	}

	@Override
	protected void setId(long id) {
		// Once set, the id is no longer null, so getId stops falling back to 0 and isNew turns
		// false for a positive id.
		wsUser.setId(Long.valueOf(id));
	}

	@Override
	public String getUserName() {
		// The user name is stored as the service's login name.
		return wsUser.getLoginname();
	}

	@Override
	public void setUserName(String userName) {
		wsUser.setLoginname(userName);
	}

	@Override
	public boolean isDeleted() {
		return wsUser.isDeleted();
	}

	@Override
	public void setDeleted(boolean deleted) {
		wsUser.setDeleted(deleted);
	}

	@Override
	public boolean isDisabled() {
		return wsUser.isDisabled();
	}

	@Override
	public void setDisabled(boolean disabled) {
		wsUser.setDisabled(disabled);
	}

	@Override
	public boolean isImpersonationAllowed() {
		return wsUser.isImpersonateAllowed();
	}

	@Override
	public void setImpersonationAllowed(boolean impersonationAllowed) {
		wsUser.setImpersonateAllowed(impersonationAllowed);
	}

	@Override
	public String getPassword() {
		// The password is passed through exactly as the service object holds it; no transformation
		// happens here.
		return wsUser.getPassword();
	}

	@Override
	public void setPassword(String password) {
		wsUser.setPassword(password);
	}

	@Override
	public String getFirstName() {
		return wsUser.getFirstName();
	}

	@Override
	public void setFirstName(String firstName) {
		wsUser.setFirstName(firstName);
	}

	@Override
	public String getLastName() {
		return wsUser.getLastName();
	}

	@Override
	public void setLastName(String lastName) {
		wsUser.setLastName(lastName);
	}

	@Override
	public String getPhoneBusiness() {
		// Business and mobile phone map to differently named service fields.
		return wsUser.getBusinessPhone();
	}

	@Override
	public void setPhoneBusiness(String phoneBusiness) {
		wsUser.setBusinessPhone(phoneBusiness);
	}

	@Override
	public String getPhoneMobile() {
		return wsUser.getMobilePhone();
	}

	@Override
	public void setPhoneMobile(String phoneMobile) {
		wsUser.setMobilePhone(phoneMobile);
	}

	@Override
	public String getEmail() {
		return wsUser.getEmail();
	}

	@Override
	public void setEmail(String email) {
		wsUser.setEmail(email);
	}

	@Override
	public String getOffice() {
		return wsUser.getOffice();
	}

	@Override
	public void setOffice(String office) {
		wsUser.setOffice(office);
	}

	@Override
	public String getCountry() {
		return wsUser.getCountry();
	}

	@Override
	public void setCountry(String country) {
		wsUser.setCountry(country);
	}

	@Override
	public String getFloor() {
		return wsUser.getFloor();
	}

	@Override
	public void setFloor(String floor) {
		wsUser.setFloor(floor);
	}

	@Override
	public String getRoom() {
		// The room maps to the service's room number field.
		return wsUser.getRoomNumber();
	}

	@Override
	public void setRoom(String room) {
		wsUser.setRoomNumber(room);
	}

	@Override
	public boolean isFieldSearchDisabled() {
		return wsUser.isFieldSearchDisabled();
	}

	@Override
	public void setFieldSearchDisabled(boolean disabled) {
		wsUser.setFieldSearchDisabled(disabled);
	}

}
