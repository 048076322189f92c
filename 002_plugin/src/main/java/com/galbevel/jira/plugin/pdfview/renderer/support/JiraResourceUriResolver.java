/*
 * Turns hrefs met during the FO transform into sources for Jira icons, issue attachments and
 * thumbnails, and project, user or view avatars. resolve keeps the first defined Option from its
 * chain of resolvers. Icons and attachments are opened as file streams, while avatars are copied
 * into memory from the avatar manager. Attachments are checked against the constructor's user, and
 * icon paths are mapped through the request's servlet context. Any failure is logged and yields
 * null.
 */
package com.galbevel.jira.plugin.pdfview.renderer.support;

import com.atlassian.fugue.Option;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.IOUtil;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Resolves JIRA icon, attachment and avatar URIs to streams read directly from disk or from the avatar store.
 */
public class JiraResourceUriResolver implements URIResolver {
    /**
     * This Logger instance
     */
    private static Logger log = Logger.getLogger(JiraResourceUriResolver.class);

    /**
     * currently logged-in user
     */
    private ApplicationUser user;

    /**
     * request
     */
    private HttpServletRequest request;

    /**
     * attachment access
     */
    private AttachmentManager attachmentManager;

    /**
     * avatar access
     */
    private AvatarManager avatarManager;

    /**
     * security
     */
    private PermissionManager permissionManager;

    /**
     * request may be null, in which case icon hrefs never resolve.
     */
    public JiraResourceUriResolver(ApplicationUser user, HttpServletRequest servletRequest, AttachmentManager attachmentManager, AvatarManager avatarManager,
                                    PermissionManager permissionManager) {
        this.user = user;
        this.request = servletRequest;
        this.attachmentManager = attachmentManager;
        this.avatarManager = avatarManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Tries to resolve external references: icons, attachments and avatars.
     */
    @Override
    public Source resolve(String href, String base) throws TransformerException {
        Source source = null;
        try {
            // Every orElse argument is evaluated first, so all five resolvers run for each href.
            // The first defined Option in this order wins, and an exception from any of them
            // discards the whole result.
            source = resolveIcon(href)
                    .orElse(resolveAttachment(href))
                    .orElse(resolveProjectAvatar(href))
                    .orElse(resolveUserAvatar(href))
                    .orElse(resolveViewAvatar(href)).getOrNull();
            log.trace(String.format("URI <%s> resolved to stream <%s>", href, source));
        } catch (Throwable ex) {
            log.warn(String.format("Failed to resolve URI <%s>", href));
        }
        return source;
    }

    private Option<Source> resolveIcon(String href) throws FileNotFoundException {
        final String iconFilePath = parseIconFilePath(href);
        if (iconFilePath == null) {
            return Option.none();
        }
        log.debug(String.format("URI <%s> resolved to icon at <%s>", href, iconFilePath));
        final Source streamSource = new StreamSource(new FileInputStream(iconFilePath));
        return Option.some(streamSource);
    }

    private String parseIconFilePath(String href) {
        String iconPath = null;
        int i = StringUtils.indexOf(href, "/images/icons");
        if (i != -1) {
            // normalize resolves dot segments and returns null when .. climbs above the root. The
            // trailing slash in the check rejects paths like /images/icons2/x.png.
            final String urlPath = FilenameUtils.normalize(StringUtils.substring(href, i), true);
            if (urlPath != null && urlPath.startsWith("/images/icons/") && request != null) {
                final HttpSession session = request.getSession();
                if (session != null) {
                    // If getRealPath returns null, no icon is resolved.
                    iconPath = session.getServletContext().getRealPath(urlPath);
                }
            }
        }
        return iconPath;
    }

    private Option<Source> resolveAttachment(String href) throws FileNotFoundException {
        // The thumbnail prefix is tried only when the attachment prefix yields no id; the flag
        // picks which file is opened.
        Long attachmentId = parseAttachmentId(href, "/secure/attachment/");
        boolean isThumbnail = false;
        if (attachmentId == null) {
            attachmentId = parseAttachmentId(href, "/secure/thumbnail/");
            if (attachmentId != null) {
                isThumbnail = true;
            }
        }
        if (attachmentId != null) {
            log.debug(String.format("URI <%s> resolved to %s #%d", href, isThumbnail ? "thumbnail" : "attachment", attachmentId));
            final Attachment attachment = attachmentManager.getAttachment(attachmentId);
            // A missing attachment or a user without BROWSE permission on its issue gives an empty
            // result, not an error.
            if (attachment != null && hasPermissionToViewAttachment(user, attachment)) {
                final File attachmentFile = isThumbnail ? AttachmentUtils.getThumbnailFile(attachment) : AttachmentUtils.getAttachmentFile(attachment);
                if (attachmentFile != null) {
                    log.debug(String.format("%d bytes prepared for <%s>", attachmentFile.length(), href));
                    final Source streamSource = new StreamSource(new FileInputStream(attachmentFile));
                    return Option.some(streamSource);
                }
            }
        }
        return Option.none();
    }

    private static Long parseAttachmentId(String url, String attachmentUrlPrefix) {
        Long id = null;
        // Takes the first segment after the prefix: /secure/attachment/10001/report.png gives
        // 10001. Without the prefix the string is blank and null is returned.
        final String idString = StringUtils.substringBefore(StringUtils.substringAfter(url, attachmentUrlPrefix), "/");
        if (StringUtils.isNotBlank(idString)) {
            try {
                id = NumberUtils.createLong(idString);
            } catch (NumberFormatException ex) {
                log.error(String.format("Failed to parse attachment ID from <%s>", url), ex);
            }
        }
        return id;
    }

    private Option<Source> resolveProjectAvatar(String href) throws IOException {
        return resolveAvatar(href, "project");
    }

    private Option<Source> resolveUserAvatar(String href) throws IOException {
        return resolveAvatar(href, "user");
    }

    private Option<Source> resolveViewAvatar(String href) throws IOException {
        return resolveAvatar(href, "view");
    }

    private Option<Source> resolveAvatar(String href, String avatarType) throws IOException {
        Long avatarId = parseAvatarId(href, avatarType);
        if (avatarId == null) {
            return Option.none();
        }
        log.debug(String.format("URI <%s> resolved to %s avatar #%d", href, avatarType, avatarId));
        final Avatar avatar = avatarManager.getById(avatarId);
        // The consumer closes the avatar stream, so its bytes are buffered here for the returned
        // source.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Consumer<InputStream> consumer = new Consumer<InputStream>() {
            @Override
            public void consume(@Nonnull InputStream in) {
                try {
                    IOUtil.copy(in, out);
                } catch (IOException e) {
                    // consume cannot throw checked exceptions, so the IOException is rethrown
                    // unchecked and ends in resolve's catch.
                    throw Throwables.propagate(e);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
        };
        avatarManager.readAvatarData(avatar, AvatarManager.ImageSize.MEDIUM, consumer);
        final Source streamSource = new StreamSource(new ByteArrayInputStream(out.toByteArray()));
        return Option.some(streamSource);
    }

    private static Long parseAvatarId(String url, String avatarType) {
        // The id must follow ? directly or come after some &:
        // /secure/useravatar?size=small&avatarId=10122 gives 10122. Digits too many for a long
        // make valueOf throw, which resolve catches.
        final Pattern avatarPattern = Pattern.compile(".*/secure/" + avatarType + "avatar(?:\\?|.+&)avatarId=(\\d+).*");
        final Matcher matcher = avatarPattern.matcher(url);
        return matcher.find() ? Long.valueOf(matcher.group(1)) : null;
    }

    private boolean hasPermissionToViewAttachment(ApplicationUser user, Attachment attachment) {
        final Issue issue = attachment.getIssueObject();
        return permissionManager.hasPermission(Permissions.BROWSE, issue, user);
    }
}
