package fr.ac6.platform.core.settings;

/**
 * A named value owned by the user or by the plug-in ("internal").
 */
public interface ISetting {

	public final static String OWNER_USER = "user";

	public final static String OWNER_INTERNAL = "internal";

	public String getName();

	public String getValue();

	public void setValue(String value);

	public String getType();

	public void setType(String type);

	public String getOwner();

	public void setOwner(String owner);

	public boolean isUser();

	public boolean isInternal();
}
