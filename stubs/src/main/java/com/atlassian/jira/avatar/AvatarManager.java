// Stand-in of Jira's avatar manager: the host's data holds no avatar images, so every avatar reads the default image shipped here.
package com.atlassian.jira.avatar;

import com.atlassian.jira.util.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class AvatarManager {
    public enum ImageSize {
        MEDIUM
    }

    public Avatar getById(Long avatarId) {
        return avatarId != null ? new Avatar(avatarId) : null;
    }

    /** Hands the avatar's image (PNG) to the consumer. */
    public void readAvatarData(Avatar avatar, ImageSize size, Consumer<InputStream> dataAccessor) {
        try (InputStream in = AvatarManager.class.getResourceAsStream("default-avatar.png")) {
            dataAccessor.consume(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
