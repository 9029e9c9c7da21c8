/*
 * A mutable setting whose type starts as "string"; its owner alone decides isUser and isInternal,
 * which compare it with the two owner constants.
 */
package fr.ac6.platform.core.settings;

public class Setting implements ISetting {

	private String name;
	private String value;
	private String type = "string";
	private String owner;

	/**
	 * Value and owner stay null here, so isUser and isInternal both return false until setOwner is
	 * called.
	 */
	public Setting(String name) {
		this.name = name;
	}

	/**
	 * A setting created by the user.
	 */
	public Setting(String name, String value) {
		this(name, value, OWNER_USER);
	}

	public Setting(String name, String value, String owner) {
		this.name = name;
		this.value = value;
		this.owner = owner;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public boolean isUser() {
		// Calling equals on the constant keeps a null owner from throwing.
		return OWNER_USER.equals(owner);
	}

	@Override
	public boolean isInternal() {
		return OWNER_INTERNAL.equals(owner);
	}
}
