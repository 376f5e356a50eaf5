/*
 * Represents a chat contact with a login, a display name, an online status and a list of integer
 * cids. Users sort with online ones before offline ones, then by name ignoring case. The name and
 * a description are exposed to IHasName consumers, and the description marks chat central users.
 */
package cydania.g360.chat.data;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.interfaces.IHasName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChatUser extends AbstractMomentEntity<UUID> implements Comparable<ChatUser>, IHasName {

    public static final int ONLINE = 1;
    public static final int OFFLINE = 0;

    private String clientLogin;
    private String name;
    private int status;
    /**
     * Final and returned directly by getCids, so callers add and remove entries on this instance's
     * own list.
     */
    private final List<Integer> cids = new ArrayList<>();
    private boolean isChatCentral;
	private int resType;

    /**
     * status defaults to 0, which equals OFFLINE.
     */
    public ChatUser() {
        super(UUID.class);
    }

    public ChatUser(UUID id, String clientLogin, String name, int status) {
        this();

        setId(id);

        this.clientLogin = clientLogin;
        this.name = name;
        this.status = status;
    }

    public ChatUser(UUID uuid) {
        this();

        setId(uuid);
    }

    public String getClientLogin() {
        return clientLogin;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        // Returns an empty string, not null, for ordinary users.
        return isChatCentral ? "chat_central" : "";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Integer> getCids() {
        return cids;
    }

    public boolean isChatCentral() {
        return isChatCentral;
    }

    public void setIsChatCentral(boolean isChatCentral) {
        this.isChatCentral = isChatCentral;
    }

    // online users first, then by name
    @Override
    public int compareTo(ChatUser o) {
        // The arguments are swapped to sort status in descending order: comparing an ONLINE user
        // (1) with an OFFLINE one (0) gives -1, so the online user comes first.
        int result = ((Integer)o.getStatus()).compareTo(getStatus());

        if (result == 0) {
            // Ties fall back to case-insensitive name order, so both names must be non-null here.
            result = getName().compareToIgnoreCase(o.getName());
        }

        return result;
    }

	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}
}
