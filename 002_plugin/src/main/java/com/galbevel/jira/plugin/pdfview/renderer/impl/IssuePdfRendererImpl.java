/*
 * Turns a list of Jira issues into a PDF in two stages: a Velocity template is merged into an
 * XSL-FO temp file, then Apache FOP converts that file into a PDF temp file, which is handed back
 * as a stream inside a RenderingResult. render drives the sequence, calling buildContext to
 * assemble the template model, renderVmToFo for the first stage, and renderFoToPdf, with
 * createFopFactory and createFop, for the second. Many failures inside the stages are not thrown;
 * they are replaced by a generated error-page FO, so the caller still gets a PDF that shows the
 * message and a stack trace. Failures that do reach render delete both temp files and surface as a
 * RuntimeException.
 */
package com.galbevel.jira.plugin.pdfview.renderer.impl;

import com.atlassian.gadgets.dashboard.DashboardService;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.charts.ChartFactory;
import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.search.ReaderCache;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.issue.worklog.WorkRatio;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.template.velocity.VelocityEngineFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.component.TableLayoutFactory;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.atlassian.sal.api.ApplicationProperties;
import com.google.common.base.Stopwatch;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;
import com.galbevel.jira.plugin.commons.io.LineEndingFinderFileOutputStream;
import com.galbevel.jira.plugin.commons.io.TempFileInputStream;
import com.galbevel.jira.plugin.commons.util.RenderingResult;
import com.galbevel.jira.plugin.commons.util.TempFileCleaner;
import com.galbevel.jira.plugin.pdfview.renderer.FontFactory;
import com.galbevel.jira.plugin.pdfview.renderer.IssuePdfRenderer;
import com.galbevel.jira.plugin.pdfview.renderer.VelocityRenderer;
import com.galbevel.jira.plugin.pdfview.renderer.support.FilteringEventListener;
import com.galbevel.jira.plugin.pdfview.renderer.support.GroovyBindingFriendlyVelocityContext;
import com.galbevel.jira.plugin.pdfview.renderer.support.JiraResourceUriResolver;
import com.galbevel.jira.plugin.pdfview.renderer.tool.GadgetTool;
import com.galbevel.jira.plugin.pdfview.renderer.tool.IncludeTool;
import com.galbevel.jira.plugin.pdfview.renderer.tool.PdfContentTool;
import com.galbevel.jira.plugin.pdfview.renderer.tool.PdfFormatterTool;
import com.galbevel.jira.plugin.pdfview.renderer.tool.PdfRendererTool;
import com.galbevel.jira.plugin.pdfview.renderer.tool.ScriptingTool;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.fop.Version;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;
import org.codehaus.groovy.runtime.StringBufferWriter;

public class IssuePdfRendererImpl implements IssuePdfRenderer {

	private static Logger log = Logger.getLogger(IssuePdfRendererImpl.class);

	/**
	 * Charset for every read and write of the FO temp file and for parsing the FOP configuration;
	 * the generated error and notice FO documents declare the same utf-8 encoding in their XML
	 * header.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Handed to LineEndingFinderFileOutputStream in renderVmToFo; when that stream reports
	 * isLineEndingFound after writing, the template output is treated as a Velocity error message
	 * and replaced by an error FO.
	 */
	private static final String VELOCITY_ERROR_INDICATING_TEXT_FRAGMENT = "An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug.";
	/**
	 * Age limit in milliseconds for TempFileCleaner.cleanOlderThan: 60 * 60 * 1000 = 3,600,000 ms,
	 * one hour; the product fits in an int before it is widened to long.
	 */
	private static final long TEMP_FILE_AUTO_DELETE_AGE = 60 * 60 * 1000;

	/**
	 * Jira services supplied through the constructor. Apart from templateIssueFactory, which wraps
	 * issues for the template, this class does not call them itself; they are passed on to the
	 * Velocity context, to the template tools built in buildContext, or to the FOP URI resolver in
	 * createFopFactory.
	 */
	private AttachmentManager attachmentManager;
	private AvatarManager avatarManager;
	private AvatarService avatarService;
	private ChangeHistoryManager changeHistoryManager;
	private ColumnLayoutManager columnLayoutManager;
	private CommentManager commentManager;
	private CustomFieldManager customFieldManager;
	private DashboardService dashboardService;
	private FieldManager fieldManager;
	private FieldScreenRendererFactory fieldScreenRendererFactory;
	private FieldVisibilityManager fieldVisibilityManager;
	private IssueLinkManager issueLinkManager;
	private PermissionManager permissionManager;
	private PortalPageManager portalPageManager;
	private RemoteIssueLinkManager remoteIssueLinkManager;
	private RendererManager rendererManager;
	private SearchService searchService;
	private ThumbnailManager thumbnailManager;
	private WorklogManager worklogManager;
	private ApplicationProperties applicationProperties;
	private ChartFactory chartFactory;
	private ChartUtils chartUtils;
	private IssueViewUtil issueViewUtil;
	private JiraAuthenticationContext jiraAuthenticationContext;
	private ReaderCache readerCache;
	private SearchProvider searchProvider;
	private TableLayoutUtils tableLayoutUtils;
	private TemplateIssueFactory templateIssueFactory;

	/**
	 * These three are not constructor parameters: the field initializers look them up through
	 * ComponentAccessor when the object is constructed, before the constructor body runs.
	 */
	private VelocityEngineFactory velocityEngineFactory = ComponentAccessor
			.getComponent(VelocityEngineFactory.class);
	private JiraDurationUtils jiraDurationUtils = ComponentAccessor
			.getJiraDurationUtils();
	private TableLayoutFactory tableLayoutFactory = ComponentAccessor
			.getComponentOfType(TableLayoutFactory.class);

	/**
	 * fontFactory gates the template path in render, pdfResourceManager supplies template and
	 * configuration text by name, and velocityRenderer performs the actual template merge.
	 */
	private FontFactory fontFactory;
	private JiraCompatibilityHelper jiraCompatibilityHelper;
	private PdfResourceManager pdfResourceManager;
	private VelocityRenderer velocityRenderer;

	/**
	 * Only stores each argument in the field of the same name; nothing is checked here, so a null
	 * argument shows up later, when the method that uses it runs.
	 */
	public IssuePdfRendererImpl(AttachmentManager attachmentManager,
			AvatarManager avatarManager, AvatarService avatarService,
			ChangeHistoryManager changeHistoryManager,
			ColumnLayoutManager columnLayoutManager,
			CommentManager commentManager,
			CustomFieldManager customFieldManager,
			DashboardService dashboardService, FieldManager fieldManager,
			FieldScreenRendererFactory fieldScreenRendererFactory,
			FieldVisibilityManager fieldVisibilityManager,
			IssueLinkManager issueLinkManager,
			PermissionManager permissionManager,
			PortalPageManager portalPageManager,
			RemoteIssueLinkManager remoteIssueLinkManager,
			RendererManager rendererManager, SearchService searchService,
			ThumbnailManager thumbnailManager, WorklogManager worklogManager,
			ApplicationProperties applicationProperties,
			ChartFactory chartFactory, ChartUtils chartUtils,
			IssueViewUtil issueViewUtil,
			JiraAuthenticationContext jiraAuthenticationContext,
			ReaderCache readerCache, SearchProvider searchProvider,
			TableLayoutUtils tableLayoutUtils,
			TemplateIssueFactory templateIssueFactory, FontFactory fontFactory,
			JiraCompatibilityHelper jiraCompatibilityHelper,
			PdfResourceManager pdfResourceManager,
			VelocityRenderer velocityRenderer) {
		super();
		this.attachmentManager = attachmentManager;
		this.avatarManager = avatarManager;
		this.avatarService = avatarService;
		this.changeHistoryManager = changeHistoryManager;
		this.columnLayoutManager = columnLayoutManager;
		this.commentManager = commentManager;
		this.customFieldManager = customFieldManager;
		this.dashboardService = dashboardService;
		this.fieldManager = fieldManager;
		this.fieldScreenRendererFactory = fieldScreenRendererFactory;
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.issueLinkManager = issueLinkManager;
		this.permissionManager = permissionManager;
		this.portalPageManager = portalPageManager;
		this.remoteIssueLinkManager = remoteIssueLinkManager;
		this.rendererManager = rendererManager;
		this.searchService = searchService;
		this.thumbnailManager = thumbnailManager;
		this.worklogManager = worklogManager;
		this.applicationProperties = applicationProperties;
		this.chartFactory = chartFactory;
		this.chartUtils = chartUtils;
		this.issueViewUtil = issueViewUtil;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.readerCache = readerCache;
		this.searchProvider = searchProvider;
		this.tableLayoutUtils = tableLayoutUtils;
		this.templateIssueFactory = templateIssueFactory;
		this.fontFactory = fontFactory;
		this.jiraCompatibilityHelper = jiraCompatibilityHelper;
		this.pdfResourceManager = pdfResourceManager;
		this.velocityRenderer = velocityRenderer;
	}

	/**
	 * The steps run in a fixed order, each in its own try block; a failure in any of them goes
	 * through rethrowAfterCleanUp. The returned file name is "" on the notice path, and otherwise
	 * the trimmed template value or null.
	 */
	@Override
	public RenderingResult render(
			JiraAuthenticationContext authenticationContext,
			HttpServletRequest request, String foTemplateName, String title,
			List<Issue> issues, Map<String, Object> additionalModel) {

		String fileName = "";

		// Called on every render with the one-hour age limit, before this call creates its own
		// temp files.
		TempFileCleaner.cleanOlderThan(TEMP_FILE_AUTO_DELETE_AGE);

		File foTempFile = null;
		File pdfTempFile = null;
		TempFileInputStream fileInputStream = null;

		// Creating temp files
		try {
			// If the second creation fails, rethrowAfterCleanUp deletes the first file;
			// deleteQuietly ignores the reference that is still null.
			foTempFile = File.createTempFile(TempFileCleaner.CLEANABLE_TEMP_FILE_NAME_PREFIX, ".fo");
			pdfTempFile = File.createTempFile(TempFileCleaner.CLEANABLE_TEMP_FILE_NAME_PREFIX, ".pdf");
		} catch (Exception ex) {
			// rethrowAfterCleanUp always throws, so when creation fails the later steps never run
			// with a null file.
			rethrowAfterCleanUp(ex, "Failed to create temp files", foTempFile,
					pdfTempFile);
		}

		// Rendering VM and logic to FO
		try {
			// When this check returns false, the template is not merged at all: a fixed notice FO
			// is written instead and still goes through the FO-to-PDF step, so the caller receives
			// a one-page PDF.
			if (fontFactory.isSystemDefaultTypefaceInstalled()) {
				Map<String, Object> context = buildContext(request,
						authenticationContext, title, issues, additionalModel);

				// Does not throw for a missing template or a template error; renderVmToFo writes
				// an error FO into the same file, so the PDF step below still runs.
				renderVmToFo(foTemplateName, foTempFile, context);
				log.debug(String.format("FO written to temp file <%s>",
						foTempFile.getAbsolutePath()));

				// "filename" is not put by buildContext itself; a non-String value makes this cast
				// throw ClassCastException, which the catch below turns into "Failed to render VM
				// to FO".
				String tmpFileName = (String) context.get("filename");
				fileName = StringUtils.trimToNull(tmpFileName);
				log.debug(String.format("Filename rendered: <%s>", fileName));
			} else {
				// TODO: i18n (potentially)
				log.error("JIRA PDF View Plugin is not licensed: purchase a supported license at " +
                        "https://www.atlassian.com/purchase/addon/com.galbevel.jira.plugin.pdfview or get a free trial license at " +
						"http://www.vendor.example/products/jira-pdf-view-plugin/buy#try or contact info@vendor.example");

				// Overwrites the still empty .fo temp file with the self-contained notice
				// document.
				String fontErrorFo = getFontErrorFo();
				FileUtils.writeStringToFile(foTempFile, fontErrorFo, ENCODING);
			}
		} catch (Exception ex) {
			rethrowAfterCleanUp(ex, "Failed to render VM to FO", foTempFile,
					pdfTempFile);
		}

		// Rendering FO to PDF
		try {
			// Transform errors are only logged inside renderFoToPdf, so this catch sees exceptions
			// raised before its try, for example the IllegalArgumentException from
			// createFopFactory when fop-config.xml is missing.
			renderFoToPdf(foTempFile, pdfTempFile, authenticationContext,
					request);
			log.debug(String.format("PDF written to temp file <%s> (%d bytes)",
					pdfTempFile.getAbsolutePath(), pdfTempFile.length()));

			// The FO file is deleted only after a PDF step that did not throw; the PDF file is
			// kept because the returned stream reads from it.
			FileUtils.deleteQuietly(foTempFile);
		} catch (Exception ex) {
			rethrowAfterCleanUp(ex, "Failed to render FO to PDF", foTempFile,
					pdfTempFile);
		}

		// Creating rendering results
		RenderingResult result = null;
		try {
			fileInputStream = new TempFileInputStream(pdfTempFile);
			result = new RenderingResult(fileName, fileInputStream);
		} catch (Exception ex) {
			// Closes the stream if it was opened before RenderingResult failed, so the file is not
			// held open while rethrowAfterCleanUp deletes it; closeQuietly accepts the null left
			// when the stream constructor itself failed.
			IOUtils.closeQuietly(fileInputStream);
			rethrowAfterCleanUp(ex, "Failed to create rendering result",
					foTempFile, pdfTempFile);
		}

		// Never null when reached, since every failing step above throws through
		// rethrowAfterCleanUp.
		return result;
	}

	/**
	 * Builds the Velocity context for rendering the PDF.
	 */
	protected Map<String, Object> buildContext(HttpServletRequest request,
			JiraAuthenticationContext authenticationContext, String title,
			List<Issue> issues, Map<String, ?> additionalModel) {

		// With a null request this step is skipped; nothing else in this method reads the request.
		if (request != null) {
			DefaultVelocityRequestContextFactory.cacheVelocityRequestContext(
					JiraUrl.constructBaseUrl(request), request);
		}

		// Starts from Jira's default Velocity parameters for this authentication context;
		// additionalModel is merged next and the fixed entries below are put after it, so on a key
		// clash the fixed entry wins, e.g. an additionalModel "title" is replaced by the title
		// argument.
		Map<String, Object> context = JiraVelocityUtils
				.getDefaultVelocityParams(authenticationContext);
		if (additionalModel != null) {
			context.putAll(additionalModel);
		}

		// user i18n hints
		ApplicationUser user = authenticationContext.getUser();
		// A missing user only logs a warning; rendering continues with "user" set to null in the
		// context.
		if (user == null) {
			log.warn("Authentication context does not contain any valid user information. "
					+ "(If you are using the PDF Automation Plugin, check that the actor "
					+ "setting of the automation rule CASE-SENSITIVELY matches a valid "
					+ "username.)");
		}

		// Templates get the user as converted by jiraCompatibilityHelper.denormalizeUserObject,
		// not the ApplicationUser itself.
		context.put("user", user != null ? jiraCompatibilityHelper
				.denormalizeUserObject(user) : null);
		context.put("i18n", authenticationContext.getI18nHelper());

		// additional handier "globals"
		context.put("avatarService", this.avatarService);
		context.put("changeHistoryManager", this.changeHistoryManager);
		context.put("columnLayoutManager", this.columnLayoutManager);
		context.put("commentManager", this.commentManager);
		// A fresh instance is put so templates, which call methods on context objects, can reach
		// the class's static lookups through it; "stringutils" below works the same way.
		context.put("componentAccessor", new ComponentAccessor());
		context.put("componentManager", ComponentManager.getInstance());
		context.put("customFieldManager", this.customFieldManager);
		context.put("fieldScreenRendererFactory",
				this.fieldScreenRendererFactory);
		context.put("fieldVisibilityManager", this.fieldVisibilityManager);
		context.put("issueLinkManager", this.issueLinkManager);
		context.put("issueViewUtil", this.issueViewUtil);
		context.put("jiraDurationUtils", this.jiraDurationUtils);
		context.put("remoteIssueLinkManager", this.remoteIssueLinkManager);
		context.put("tableLayoutFactory", this.tableLayoutFactory);
		context.put("thumbnailManager", this.thumbnailManager);
		context.put("viewIssueOperation",
				IssueOperations.VIEW_ISSUE_OPERATION);
		context.put("worklogManager", this.worklogManager);
		context.put("workRatio", new WorkRatio());

		// underlying tools: date, include, math, number, stringutils
		context.put("date", new DateTool());
		// The include tool receives the resource manager and a Velocity engine fetched from
		// velocityEngineFactory on each buildContext call.
		context.put(
				"include",
				new IncludeTool(this.pdfResourceManager, this.velocityEngineFactory
						.getEngine()));
		context.put("math", new MathTool());
		context.put("number", new NumberTool());
		context.put("stringutils", new StringUtils());

		// plugin-specific helpers
		context.put("currentDate", new Date());
		context.put("title", title);
		// Issues are wrapped as TemplateIssue objects in their input order; the plain Issue list
		// itself is not put in the context.
		context.put("issues", issueListToTemplateIssueList(issues));

		// Gets authenticationContext.getUser() directly, so this tool holds the raw
		// ApplicationUser, possibly null, whereas "user" above holds the converted object.
		context.put("pdfContent", new PdfContentTool(
				authenticationContext.getUser(), commentManager,
				changeHistoryManager, this.issueViewUtil,
				this.jiraCompatibilityHelper));
		context.put("pdfFormatter", new PdfFormatterTool(
				this.jiraDurationUtils));
		context.put("pdfRenderer", new PdfRendererTool(this.issueViewUtil,
				this.rendererManager));
		// Receives this same map instance while it is still being filled, so at this point it does
		// not yet contain "gadget".
		context.put("scripting", new ScriptingTool(this.pdfResourceManager,
				context));
		// Two authentication contexts reach this tool: the I18nHelper comes from the per-call
		// authenticationContext, while this.jiraAuthenticationContext is the injected one.
		context.put("gadget", new GadgetTool(this.customFieldManager, this.dashboardService, this.fieldManager, this.fieldVisibilityManager, this.portalPageManager, this.searchService, 
				this.applicationProperties, this.chartFactory, this.chartUtils,
				authenticationContext.getI18nHelper(), this.jiraAuthenticationContext, this.readerCache, 
				this.searchProvider, this.tableLayoutUtils, this.jiraCompatibilityHelper));

		// render reads "filename" back from the returned map once the template has been merged.
		return context;
	}

	/**
	 * Writes the merge of the named template into foTempFile. The failures it handles are not
	 * rethrown: a missing resource, an exception during the merge, and output that the finder
	 * stream marks as a Velocity error message each leave an error-page FO in the file, so the
	 * caller can go on to the PDF step.
	 */
	protected void renderVmToFo(String foTemplateName, File foTempFile,
			Map<String, Object> context) {

		String foTemplateContent = this.pdfResourceManager
				.getResourceContent(foTemplateName);
		// A null content means no resource of that name; the error page carries a tip naming the
		// template and the stack trace of a new IllegalArgumentException.
		if (foTemplateContent == null) {
			try {
				FileUtils.writeStringToFile(
						foTempFile,
						getRenderingErrorFo(
								String.format(
										"Tip: check if the resource named <%s> exists in the PDF Templates list!",
										foTemplateName),
								new IllegalArgumentException(String.format(
										"Resource <%s> not found",
										foTemplateName))), ENCODING);
			} catch (IOException ex) {
				log.error(String.format("Failed to write error FO to <%s>",
						foTempFile.getAbsolutePath()), ex);
			}

			// Returns before the Velocity context or the output stream is created; the temp file
			// now holds only the error FO.
			return;
		}

		VelocityContext velocityContext = new GroovyBindingFriendlyVelocityContext(
				context);
		// Puts the context into itself under "ctx" so templates can refer to and pass on the whole
		// context.
		velocityContext.put("ctx", velocityContext);

		// Write FO to temp file
		LineEndingFinderFileOutputStream foOutputStream = null;
		Writer foWriter = null;
		try {
			// The stream is given the error fragment to look for; its result is read only after
			// the writer has been closed below.
			foOutputStream = new LineEndingFinderFileOutputStream(foTempFile,
					VELOCITY_ERROR_INDICATING_TEXT_FRAGMENT);
			// Characters are encoded as UTF-8, buffered, and then pass through the finder stream
			// into the file.
			foWriter = new OutputStreamWriter(new BufferedOutputStream(
					foOutputStream), ENCODING);

			Stopwatch watch = Stopwatch.createStarted();

			// velocityRenderer merges the template text with the context and writes straight into
			// foWriter; the template name is passed along with its content.
			this.velocityRenderer.writeEncodedBodyForContent(foWriter,
					foTemplateName, foTemplateContent, velocityContext);

			log.debug(String.format("Velocity rendering completed in %d ms",
					watch.stop().elapsed(TimeUnit.MILLISECONDS)));
		} catch (Exception ex) {
			// Any exception from the merge is logged and the partial output is overwritten with an
			// error page built from this message and the exception's stack trace.
			String message = String.format("Failed to render VM <%s> to FO",
					foTemplateName);

			log.error(message, ex);
			// If even the error page cannot be written, that failure is only logged and the method
			// goes on to the check below.
			try {
				FileUtils.writeStringToFile(foTempFile,
						getRenderingErrorFo(message, ex), ENCODING);
			} catch (IOException ex2) {
				log.error(String.format("Failed to write error FO to <%s>",
						foTempFile.getAbsolutePath()), ex2);
			}
		} finally {
			// Closing flushes the buffered bytes through the finder stream into the file; this
			// must happen before the check and the re-read below, which depend on the complete
			// output.
			IOUtils.closeQuietly(foWriter);
		}

		// Check if the Velocity error text fragment is already present in the
		// FO
		if (foOutputStream.isLineEndingFound()) {
			log.debug("Generating error FO as Velocity error message was found");
			try {
				// Assume that there is very likely a syntax error in the VM if
				// we are here (large content + the unmatched end, e.g. "#end" )
				String stackTrace = FileUtils.readFileToString(foTempFile, ENCODING);
				// The file is overwritten in place, so foTempFile ends up holding only the error
				// page.
				FileUtils
						.writeStringToFile(
								foTempFile,
								getRenderingErrorFo(
										String.format(
												"Tip: probably there is a syntax error in the Velocity template <%s>.",
												foTemplateName),
										new IllegalStateException(
												StringEscapeUtils
														.unescapeHtml(stackTrace))),
								ENCODING);
			} catch (IOException ex) {
				log.error(String.format("Failed to write error FO to <%s>",
						foTempFile.getAbsolutePath()), ex);
			}
		}
	}

	/**
	 * Converts foTempFile into PDF bytes in pdfTempFile with FOP driven by an identity XSLT
	 * transform. If the first transform fails, the FO file is replaced by an error page describing
	 * that failure and the conversion runs once more; a failure of that second run, or of the
	 * setup inside the try, is logged and not thrown. Exceptions from createFopFactory, called
	 * before the try, propagate to the caller.
	 */
	protected void renderFoToPdf(File foTempFile, File pdfTempFile,
			JiraAuthenticationContext authenticationContext,
			HttpServletRequest request) {

		// Step 1: Construct a FopFactory
		FopFactory fopFactory = createFopFactory(
				authenticationContext.getUser(), request);

		// Step 2: Set up output stream.
		// Note: Using BufferedOutputStream for performance reasons (helpful
		// with FileOutputStreams).
		// Step 3: Construct fop with desired output format
		// Step 4: Setup JAXP using identity transformer
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;
		// out and source start as null because the finally block closes them even when setup fails
		// before they are opened; the retry below reassigns them.
		OutputStream out = null;
		Fop fop;
		StreamSource source = null;
		Result result;
		try {
			// Set up output
			out = new BufferedOutputStream(new FileOutputStream(pdfTempFile));
			// A Fop writes into one output stream, so the retry below makes a new one for its new
			// stream.
			fop = createFop(fopFactory, out);

			// Set up the transformation's input and output
			transformer = transformerFactory.newTransformer(); // identity
																// transformer

			source = new StreamSource(new BufferedReader(
					new InputStreamReader(new FileInputStream(foTempFile),
							ENCODING)));
			// The identity transformer parses the FO file and feeds its SAX events to FOP's
			// default handler, which lays out the document and writes PDF bytes to out.
			result = new SAXResult(fop.getDefaultHandler());

			// Step 5: Start XSLT transformation and FOP processing
			try {
				Stopwatch watch = Stopwatch.createStarted();

				// A failure here may leave partial PDF bytes in pdfTempFile; the catch below
				// closes both streams before rewriting the FO file and truncating the PDF file.
				transformer.transform(source, result);

				log.debug(String.format("FOP rendering completed in %d ms",
						watch.stop().elapsed(TimeUnit.MILLISECONDS)));
			} catch (Exception ex) {
				// Close the streams before rewriting the files, so that the
				// damaged and already opened "pdfTempFile" is not kept locked by a live stream
				IOUtils.closeQuietly(source.getReader());
				IOUtils.closeQuietly(out);
				// Assume that the original error was probably due to
				// a syntax error
				FileUtils.writeStringToFile(
						foTempFile,
						getRenderingErrorFo(
								"Tip: there may be a syntax error in the FO document, after that was rendered from the template(s).",
								ex), ENCODING);
				
				// Start over the whole rendering process
				out = new FileOutputStream(pdfTempFile);
				// The first Fop and its stream are closed, so a new Fop is made on the truncated
				// pdfTempFile; createFop attaches the event listener again, and this output stream
				// is not buffered.
				fop = createFop(fopFactory, out);
				// Reads the rewritten FO file, which now holds only the error page, not the
				// original FO.
				source = new StreamSource(new BufferedReader(
						new InputStreamReader(
								new FileInputStream(foTempFile),
								ENCODING)));
				result = new SAXResult(fop.getDefaultHandler());
				// Runs once only; if the error page itself fails to convert, the exception goes to
				// the outer catch.
				transformer.transform(source, result);
			}
		} catch (Exception ex) {
			// Logged, not rethrown: render then still returns a result over whatever pdfTempFile
			// contains, which may be empty or partial.
			log.error("Failed to render FO to PDF", ex);
		} finally {
			// source is still null when opening the output or creating the Fop failed; after a
			// retry it refers to the second reader, the first having been closed in the inner
			// catch.
			if (source != null) {
				IOUtils.closeQuietly(source.getReader());
			}
			IOUtils.closeQuietly(out); // Force flush of the BufferedOutputStream
		}
	}

	/**
	 * Builds a new FopFactory on each call from the resource "fop-config.xml". A missing resource
	 * throws IllegalArgumentException; a configuration that fails to parse or to apply is only
	 * logged, and the factory is then used without that configuration.
	 */
	protected FopFactory createFopFactory(ApplicationUser user,
			HttpServletRequest request) {

		log.debug(String.format("Instantiating FOP factory (version: %s)",
				Version.getVersion()));

		String fopConfigXmlContent = this.pdfResourceManager
				.getResourceContent("fop-config.xml");
		if (fopConfigXmlContent == null) {
			throw new IllegalArgumentException(
					"Resource <fop-config.xml> not found");
		}

		// Stays null when parsing fails, and the null check below then skips setUserConfig.
		Configuration configuration = null;
		InputStream in = null;
		try {
			DefaultConfigurationBuilder configurationBuilder = new DefaultConfigurationBuilder();
			in = IOUtils.toInputStream(fopConfigXmlContent, ENCODING);
			configuration = configurationBuilder.build(in);
		} catch (Exception ex) {
			log.error("Error while reading fop-config.xml", ex);
		} finally {
			IOUtils.closeQuietly(in);
		}

		FopFactory fopFactory = FopFactory.newInstance();
		try {
			if (configuration != null) {
				fopFactory.setUserConfig(configuration);
			}
		} catch (FOPException ex) {
			log.error("Failed to set user configuration", ex);
		}

		// FOP consults this resolver for URIs referenced from the FO, such as images; it is built
		// with this call's user and request plus the attachment, avatar and permission managers.
		fopFactory
				.setURIResolver(new JiraResourceUriResolver(user, request,
						this.attachmentManager, this.avatarManager,
						this.permissionManager));

		return fopFactory;
	}

	/**
	 * Requests PDF output ("application/pdf") into the given stream and attaches a new
	 * FilteringEventListener to the Fop's event broadcaster; called for both the first attempt and
	 * the retry, so each Fop gets its own listener.
	 */
	protected Fop createFop(FopFactory fopFactory, OutputStream out)
			throws FOPException {
		log.debug("Instantinating FOP");

		// Step 3: Construct fop with desired output format
		Fop fop = fopFactory.newFop("application/pdf", out);

		// Set a filtering event listener
		fop.getUserAgent().getEventBroadcaster()
				.addEventListener(new FilteringEventListener());

		return fop;
	}

	/**
	 * Wraps each issue with templateIssueFactory, keeping the input order, into a list pre-sized
	 * to issues.size(). issues must not be null; an empty list gives an empty result.
	 */
	protected List<TemplateIssue> issueListToTemplateIssueList(
			List<Issue> issues) {
		List<TemplateIssue> templateIssues = new ArrayList<TemplateIssue>(
				issues.size());

		for (Iterator<Issue> i = issues.iterator(); i.hasNext();) {
			Issue issue = i.next();
			templateIssues.add(this.templateIssueFactory
					.getTemplateIssue(issue));
		}

		return templateIssues;
	}

	/**
	 * Logs, deletes both temp files and always throws a RuntimeException carrying the message and
	 * cause, so the declared RenderingResult is never returned. deleteQuietly tolerates a null
	 * file, so this works after only one temp file was created.
	 */
	private static RenderingResult rethrowAfterCleanUp(Exception ex,
			String message, File foTempFile, File pdfTempFile) {
		log.error(message, ex);
		FileUtils.deleteQuietly(foTempFile);
		FileUtils.deleteQuietly(pdfTempFile);

		throw new RuntimeException(message, ex);
	}

	/**
	 * Returns a fixed, self-contained one-page A4 FO document that takes no parameters and needs
	 * no template or resource; render writes it in place of the template output when the check in
	 * render fails.
	 */
	private static String getFontErrorFo() {
		// TODO: i18n (potentially)
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
				+ "  <fo:layout-master-set>"
				+ "\t<fo:simple-page-master master-name=\"A4\" margin=\"1.5cm\" >"
				+ "\t  <fo:region-body region-name=\"page-body\"/>"
				+ "\t</fo:simple-page-master>"
				+ "  </fo:layout-master-set>"
				+ "  <fo:page-sequence master-reference=\"A4\">"
				+ "\t<fo:flow flow-name=\"page-body\">"
				+ "\t  <fo:block font-size=\"18pt\" background-color=\"#D45151\" border=\"thick solid #B72E2E\" color=\"#FFF\" text-align=\"center\" padding=\"3pt\">"
				+ "\t\tLicense Expired"
				+ "\t  </fo:block>"
				+ "\t  <fo:block space-before=\"10mm\" font-size=\"11pt\">"
				+ "\t\tJIRA PDF View Plugin requires a valid license. Your trial period or commercial license has expired."
				+ "\t  </fo:block>"
				+ "\t  <fo:block font-size=\"11pt\" font-style=\"italic\">"
				+ "\t\tBuying a license is easy, secure and takes less than a minute at Atlassian Marketplace."
				+ "\t  </fo:block>"
				+ "\t  <fo:block space-before=\"5mm\" font-size=\"11pt\">"
				+ "\t\tPurchase a supported license: <fo:basic-link color=\"#3b73af\" text-decoration=\"underline\" external-destination=\"url('https://www.atlassian.com/purchase/addon/com.galbevel.jira.plugin.pdfview')\">"
				+ "https://www.atlassian.com/purchase/addon/com.galbevel.jira.plugin.pdfview"
				+ "</fo:basic-link>"
				+ "\t  </fo:block>"
				+ "\t  <fo:block space-before=\"1mm\" font-size=\"11pt\">"
				+ "\t\tOr get a free trial license at: <fo:basic-link color=\"#3b73af\" text-decoration=\"underline\" external-destination=\"url('http://www.vendor.example/products/jira-pdf-view-plugin/buy#try')\">"
				+ "http://www.vendor.example/products/jira-pdf-view-plugin/buy#try"
				+ "</fo:basic-link>"
				+ "\t  </fo:block>"
				+ "\t  <fo:block space-before=\"1mm\" font-size=\"11pt\">"
				+ "\t\tOr contact: <fo:basic-link color=\"#3b73af\" text-decoration=\"underline\" external-destination=\"url('mailto:info@vendor.example')\">"
				+ "info@vendor.example"
				+ "</fo:basic-link>"
				+ "\t  </fo:block>"
				+ "\t  <fo:block space-before=\"5mm\" font-size=\"11pt\" text-align=\"justify\">"
				+ "\t\tThanks for supporting the development of the PDF View Plugin!"
				+ "\t  </fo:block>" + "\t  <fo:block font-size=\"11pt\" font-style=\"italic\">"
				+ "\t\t&#x2014; The Plugin Team" + "\t  </fo:block>"
				+ "\t</fo:flow>" + "  </fo:page-sequence>"
				+ "</fo:root>";
	}

	/**
	 * Builds a one-page A4 error FO: the message goes into a text block, and the exception's stack
	 * trace, printed through a PrintWriter into a StringBuffer-backed writer, goes into a
	 * monospace block that preserves line feeds and whitespace.
	 */
	private static String getRenderingErrorFo(String message, Exception ex) {
		// TODO: i18n (potentially)
		// TODO: consider the plugin UI's style
		StringBuffer stackTrace = new StringBuffer();
		Writer sw = new StringBufferWriter(stackTrace);
		ex.printStackTrace(new PrintWriter(sw));

		// Both inserted texts are XML-escaped because template names and Velocity output can
		// contain characters such as < or &, which would otherwise make this FO malformed and fail
		// the PDF step in turn; a template named "a&b.vm" appears as "a&amp;b.vm".
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
				+ "  <fo:layout-master-set>"
				+ "\t<fo:simple-page-master master-name=\"A4\" margin=\"1cm\" >"
				+ "\t  <fo:region-body region-name=\"page-body\" margin-top=\"0\" />"
				+ "\t</fo:simple-page-master>" + "  </fo:layout-master-set>"
				+ "  <fo:page-sequence master-reference=\"A4\">"
				+ "\t<fo:flow flow-name=\"page-body\">"
				+ "\t  <fo:block font-size=\"11pt\" color=\"#D45151\">"
				+ "\t\tOops! Something went wrong while rendering your PDF."
				+ "\t  </fo:block>" + "\t  <fo:block space-before=\"2mm\" font-size=\"10pt\">"
				+ "\t\t" + StringEscapeUtils.escapeXml(message) + ""
				+ "\t  </fo:block>"
				+ "\t  <fo:block space-before=\"5mm\" font-size=\"7pt\" background-color=\"#EEEEEE\" padding=\"1mm\" start-indent=\"1mm\" end-indent=\"1mm\" font-family=\"monospace\" linefeed-treatment=\"preserve\" white-space-collapse=\"false\" white-space-treatment=\"preserve\" wrap-option=\"wrap\"                     >"
				+ StringEscapeUtils.escapeXml(sw.toString()) + ""
				+ "\t  </fo:block>" + "\t</fo:flow>"
				+ "  </fo:page-sequence>" + "</fo:root>";
	}
}
