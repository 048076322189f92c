/*
 * Fills an Excel template with Jira issue data through a JETT ExcelTransformer and returns the
 * workbook bytes along with a file name. render chooses the template bytes: the named template, or
 * a classpath substitute when the formula compiler check fails or too many render threads are
 * running. buildContext then assembles one shared map of Jira managers, Velocity tools and wrapped
 * issues, and renderXls transforms the template against it. If that fails, renderXls retries with
 * an error template that reads extra keys it adds to the same map. The file name is read back from
 * that map only after rendering.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.issue.worklog.WorkRatio;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.component.TableLayoutFactory;
import com.google.common.base.Stopwatch;
import com.galbevel.jira.plugin.betterexcel.api.XlsRenderingResult;
import com.galbevel.jira.plugin.betterexcel.renderer.FormulaCompiler;
import com.galbevel.jira.plugin.betterexcel.renderer.IssueXlsRenderer;
import com.galbevel.jira.plugin.betterexcel.renderer.RendererUtils;
import com.galbevel.jira.plugin.betterexcel.renderer.WatermarkUtils;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.CellTypeTagLoopListener;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.MidoriTagLibrary;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.StructureItemTagLoopListener;
import com.galbevel.jira.plugin.betterexcel.service.GlobalSettingsManager;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.betterexcel.service.support.DevModeHelper;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;
import com.galbevel.jira.plugin.commons.compatibility.impl.LegacyTemplateIssue;
import com.galbevel.jira.plugin.commons.compatibility.impl.LegacyTemplateIssueFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import net.sf.jett.event.CellEvent;
import net.sf.jett.event.CellListener;
import net.sf.jett.event.SheetEvent;
import net.sf.jett.event.SheetListener;
import net.sf.jett.expression.ExpressionFactory;
import net.sf.jett.transform.ExcelTransformer;
import net.sf.jett.util.SheetUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.SortTool;
import org.springframework.util.ReflectionUtils;

public class IssueXlsRendererImpl implements IssueXlsRenderer {
    private static Logger log = Logger.getLogger(IssueXlsRendererImpl.class);

    public static final String ENCODING = "UTF-8";

    private AttachmentManager attachmentManager;
    private ChangeHistoryManager changeHistoryManager;
    private ColumnLayoutManager columnLayoutManager;
    private CommentManager commentManager;
    private CustomFieldManager customFieldManager;
    private FieldScreenRendererFactory fieldScreenRendererFactory;
    private FieldVisibilityManager fieldVisibilityManager;
    private IssueLinkManager issueLinkManager;
    private ThumbnailManager thumbnailManager;
    private WorklogManager worklogManager;

    private IssueViewUtil issueViewUtil;

    private LegacyTemplateIssueFactory templateIssueFactory;
    private JiraDurationUtils jiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
    private TableLayoutFactory tableLayoutFactory = ComponentAccessor.getComponentOfType(TableLayoutFactory.class);

    private FormulaCompiler formulaCompiler;

    private GlobalSettingsManager globalSettingsManager;

    private JiraCompatibilityHelper jiraCompatibilityHelper;

    private XlsResourceManager xlsResourceManager;


    /**
     * Only stores the collaborators; buildContext later hands most of them to templates under
     * fixed keys.
     */
    public IssueXlsRendererImpl(final AttachmentManager attachmentManager, final ChangeHistoryManager changeHistoryManager, final ColumnLayoutManager columnLayoutManager, final CommentManager commentManager, final CustomFieldManager customFieldManager, final FieldScreenRendererFactory fieldScreenRendererFactory, final FieldVisibilityManager fieldVisibilityManager, final IssueLinkManager issueLinkManager, final ThumbnailManager thumbnailManager, final WorklogManager worklogManager, final IssueViewUtil issueViewUtil, final LegacyTemplateIssueFactory templateIssueFactory, final FormulaCompiler formulaCompiler, final GlobalSettingsManager globalSettingsManager, final JiraCompatibilityHelper jiraCompatibilityHelper, final XlsResourceManager xlsResourceManager) {
        this.attachmentManager = attachmentManager;
        this.changeHistoryManager = changeHistoryManager;
        this.columnLayoutManager = columnLayoutManager;
        this.commentManager = commentManager;
        this.customFieldManager = customFieldManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.issueLinkManager = issueLinkManager;
        this.thumbnailManager = thumbnailManager;
        this.worklogManager = worklogManager;
        this.issueViewUtil = issueViewUtil;
        this.templateIssueFactory = templateIssueFactory;
        this.formulaCompiler = formulaCompiler;
        this.globalSettingsManager = globalSettingsManager;
        this.jiraCompatibilityHelper = jiraCompatibilityHelper;
        this.xlsResourceManager = xlsResourceManager;
    }


    @Override
    public XlsRenderingResult render(JiraAuthenticationContext authenticationContext, final HttpServletRequest request, String xlsTemplateName, String title, List<Issue> issues, final Map<String, Object> additionalModel) {
        String fileName = "";
        byte[] xls;
        byte[] xlsTemplateContent = null;

        // Each branch leaves xlsTemplateContent set, possibly to null if a resource lookup finds
        // nothing; renderXlsInternal turns null into an exception that renderXls handles.
        if (formulaCompiler.isCompilable()) {
            int currentlyRunningRenderingThreads = getCurrentlyRunningRenderingThreads();
            int maxConcurrentRenderingThreads = globalSettingsManager.getMaxConcurrentRenderingThreads();
            // The count includes the calling thread, since it is already inside render; with a max
            // of 2, a count of 2 renders normally and a count of 3 switches to etc/cr.xlsx.
            if (currentlyRunningRenderingThreads <= maxConcurrentRenderingThreads) {
                if (!DevModeHelper.isDevMode()) {
                    xlsTemplateContent = xlsResourceManager.getResourceContentBinary(xlsTemplateName);
                } else {
                    xlsTemplateContent = DevModeHelper.getDevModeResourceContentBinary(xlsTemplateName);
                }
            } else {
                log.warn(String.format("Rendering of the actual Excel spreadsheet skipped, as concurrent rendering thread %d reaches the max %d allowed (see https://bit.ly/2LFCX9B)", currentlyRunningRenderingThreads, maxConcurrentRenderingThreads));
                // The substitute template is still rendered with the full context below, so the
                // caller always receives a workbook.
                xlsTemplateContent = xlsResourceManager.getClassPathResourceContentBinary("etc/cr.xlsx");
            }
        } else {
            log.error("Better Excel Exporter for Jira is not licensed: purchase a supported license at https://www.atlassian.com/purchase/addon/com.galbevel.jira.plugin.betterexcel.data-center or get a free trial license at https://www.vendor.example/products/better-excel-exporter-for-jira/data-center/buy#try or contact info@vendor.example");
            // As with the thread-limit case, the classpath workbook is rendered in place of the
            // requested template.
            xlsTemplateContent = xlsResourceManager.getClassPathResourceContentBinary("etc/le.xlsx");
        }

        // The context is built even for the substitute templates, so they can use the same keys.
        Map<String, Object> context = buildContext(authenticationContext, title, issues, additionalModel);
        xls = renderXls(xlsTemplateName, xlsTemplateContent, context, request);
        // Read after rendering from the same map given to the transformer; trimToNull turns an
        // empty or whitespace-only value into null, and a non-String value would fail the cast.
        fileName = StringUtils.trimToNull((String) context.get("filename"));
        log.debug(String.format("Filename rendered: <%s>", fileName));
        log.debug(String.format("XLS length: %s bytes", xls != null ? xls.length : "unknown"));

        return new XlsRenderingResult(fileName, xls);
    }

    /**
     * Starts from Jira's default Velocity parameters and merges additionalModel next. Every fixed
     * key set afterwards therefore overrides a caller entry with the same name, for example a
     * caller "title". Fresh tool and listener instances are created on each call, so no template
     * state is shared between renders.
     */
    protected Map<String, Object> buildContext(JiraAuthenticationContext authenticationContext, String title, List<Issue> issues, final Map<String, ?> additionalModel) {
        Map<String, Object> context = JiraVelocityUtils.getDefaultVelocityParams(authenticationContext);

        context.putAll(additionalModel);

        ApplicationUser user = authenticationContext.getUser();
        // A missing user is only logged; templates then get a null "user" and must cope with it.
        if (user == null) {
            log.warn("Authentication context does not contain any valid user information. (If you are using Better Excel Automation, check that the actor setting of the automation rule CASE-SENSITIVELY matches a valid username.)");
        }
        context.put("user", user != null ? jiraCompatibilityHelper.denormalizeUserObject(user) : null);
        context.put("i18n", authenticationContext.getI18nHelper());

        context.put("changeHistoryManager", changeHistoryManager);
        context.put("columnLayoutManager", columnLayoutManager);
        context.put("commentManager", commentManager);
        context.put("componentAccessor", new ComponentAccessor());
        context.put("customFieldManager", customFieldManager);
        context.put("fieldScreenRendererFactory", fieldScreenRendererFactory);
        context.put("fieldVisibilityManager", fieldVisibilityManager);
        context.put("issueLinkManager", issueLinkManager);
        context.put("issueViewUtil", issueViewUtil);
        context.put("jiraDurationUtils", jiraDurationUtils);
        context.put("tableLayoutFactory", tableLayoutFactory);
        context.put("thumbnailManager", thumbnailManager);
        context.put("viewIssueOperation", IssueOperations.VIEW_ISSUE_OPERATION);
        context.put("worklogManager", worklogManager);
        context.put("workRatio", new WorkRatio());

        context.put("date", new DateTool());
        context.put("math", new MathTool());
        context.put("number", new NumberTool());
        context.put("sorter", new SortTool());
        context.put("stringutils", new StringUtils());

        context.put("currentDate", new Date());
        context.put("title", title);
        // Issues are wrapped one by one in template issues, keeping their order.
        context.put("issues", issueListToTemplateIssueList(issues));
        context.put("maxConcurrentRenderingThreads", globalSettingsManager.getMaxConcurrentRenderingThreads());
        context.put("cellTypeTagLoopListener", new CellTypeTagLoopListener());
        context.put("structureItemTagLoopListener", new StructureItemTagLoopListener());

        context.put("xlsResourceManager", xlsResourceManager);

        return context;
    }

    /**
     * Falls back in three steps. First it renders the requested template. On failure it renders
     * etc/err.xlsx with a hint and the full stack trace. If that fails too, it renders the same
     * error template again with plain placeholder text, in case the trace content itself broke it.
     * Only when the third attempt fails does it throw a RuntimeException. If etc/err.xlsx cannot
     * be found, both fallbacks hit the null-content check and the chain ends in that exception.
     */
    protected byte[] renderXls(String xlsTemplateName, byte[] xlsTemplateContent, final Map<String, Object> context, final HttpServletRequest request) {
        byte[] xls;

        try {
            xls = renderXlsInternal(xlsTemplateName, xlsTemplateContent, context, request);
        } catch (Exception ex) {
            log.error("Failed to render XLS", ex);
            // The reassigned bytes are reused by the third attempt as well.
            xlsTemplateContent = xlsResourceManager.getClassPathResourceContentBinary("etc/err.xlsx");
            context.put("message", String.format("Tip: probably a syntax error in the Excel template <%s>.", xlsTemplateName));
            context.put("exception", ExceptionUtils.getStackTrace(ex));
            try {
                xls = renderXlsInternal("err.xlsx", xlsTemplateContent, context, request);
            } catch (Exception errorRenderException) {
                log.error("Failed to render error XLS", errorRenderException);
                context.put("message", "Failed to display the error details in Excel. Check the Jira log!");
                context.put("exception", "Stack trace not available");
                try {
                    xls = renderXlsInternal("err.xlsx", xlsTemplateContent, context, request);
                } catch (Exception fatalException) {
                    throw new RuntimeException("Failed to render any XLS due to an non-recoverable error. Check the Jira log!", fatalException);
                }
            }
        }

        return xls;
    }

    protected byte[] renderXlsInternal(String xlsTemplateName, byte[] xlsTemplateContent, final Map<String, Object> context, final HttpServletRequest request) throws IOException, InvalidFormatException {
        byte[] xls;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            // Converts a missing resource into an exception so renderXls can fall back to the
            // error template.
            if (xlsTemplateContent == null) {
                throw new IllegalArgumentException(String.format("Resource <%s> not found", xlsTemplateName));
            }

            // Executing POI fix
            PoiFixer.fix();

            // Creating a new POI Transformer object
            ExcelTransformer transformer = new ExcelTransformer();
            // Silent mode is set on the transformer before it is used.
            transformer.setSilent(true);
            transformer.registerTagLibrary(MidoriTagLibrary.MIDORI_TAGLIB_NAMESPACE, MidoriTagLibrary.getInstance());

            // Checking for any optional functionalities
            if ( (request != null) && (request.getParameter("blankcellcoloring") != null) ) {
                transformer.addSheetListener(new BlankCellColoringSheetListener());
            }
            // The per-cell trace listener is attached only when trace logging is on, so normal
            // renders avoid its cost.
            if (log.isTraceEnabled()) {
                transformer.addCellListener(new DebugCellListener());
            }

            // Disabling JEXL debug mode on the transformer's engine
            Field f;

            // Walks private fields: the transformer's myExpressionFactory, that factory's
            // myEngine, and finally the JexlEngine debug flag. These names must match the bundled
            // JETT and JEXL classes. If a field is not found, findField returns null and the
            // following setAccessible throws, which renderXls then handles like any template
            // error.
            f = ReflectionUtils.findField(ExcelTransformer.class, "myExpressionFactory");
            f.setAccessible(true);
            Object expressionFactory = ReflectionUtils.getField(f, transformer);

            f = ReflectionUtils.findField(ExpressionFactory.class, "myEngine");
            f.setAccessible(true);
            Object jexlEngine = ReflectionUtils.getField(f, expressionFactory);

            f = ReflectionUtils.findField(JexlEngine.class, "debug");
            f.setAccessible(true);
            ReflectionUtils.setField(f, jexlEngine, false);
            log.debug("JexlEngine.debug is set to " + ReflectionUtils.getField(f, jexlEngine));

            // Transforming and writing the XLS
            in = new ByteArrayInputStream(xlsTemplateContent);
            Stopwatch w = Stopwatch.createStarted();
            // Context entries become the beans that template expressions can reference by key.
            Workbook workbook = transformer.transform(in, context);
            log.debug(String.format("Excel transformation completed in %d ms", w.stop().elapsed(TimeUnit.MILLISECONDS)));

            // The watermark is added after transformation, so template content cannot cover or
            // remove it.
            if (formulaCompiler.isCompilableWithLimitations()) {
                WatermarkUtils.setEvaluationWatermarkImage(workbook);
            }

            out = new ByteArrayOutputStream();
            workbook.write(out);
            out.flush();
            xls = out.toByteArray();
        } finally {
            // closeQuietly accepts null, so an early exception before the streams are created is
            // still fine here.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

        return xls;
    }

    /**
     * Presizes the list to the input size and keeps the input order; a null list throws
     * NullPointerException.
     */
    protected List<LegacyTemplateIssue> issueListToTemplateIssueList(List<Issue> issues) {
        List<LegacyTemplateIssue> templateIssues = new ArrayList<LegacyTemplateIssue>(issues.size());
        for (Issue issue : issues) {
            templateIssues.add(templateIssueFactory.getTemplateIssue(issue));
        }
        return templateIssues;
    }

    /**
     * Checks only RUNNABLE threads and adds one for each stack frame whose class name contains
     * "betterexcel" and whose method is named render. A thread with several such frames therefore
     * adds once per frame. Threads that are blocked or waiting at that moment are not counted at
     * all.
     */
    private static int getCurrentlyRunningRenderingThreads() {
        int threadCount = 0;

        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (Thread thread : threads) {

            if (thread.getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement stackTraceElement : thread.getStackTrace()) {

                    if (stackTraceElement.getClassName().contains("betterexcel") && "render".equals(stackTraceElement.getMethodName())) {
                        threadCount++;
                    }
                }
            }
        }

        return threadCount;
    }


    /**
     * Logs every cell before and after JETT processes it, pulling the issue key and column heading
     * from the current beans when those beans have the expected types.
     */
    private static class DebugCellListener implements CellListener {
        /**
         * Placeholder used in trace output wherever a cell, bean or value is absent.
         */
        private static final String NULL_REFERENCE = "NULL";

        @Override
        public boolean beforeCellProcessed(CellEvent event) {
            Map<String, Object> beans = event.getBeans();

            String cellKey = event.getCell() != null ? SheetUtil.getCellKey(event.getCell()) : NULL_REFERENCE;
            String issueKey = beans.containsKey("issue") && beans.get("issue") instanceof Issue ? ((Issue) beans.get("issue")).getKey() : NULL_REFERENCE;
            String column = beans.containsKey("columnLayoutItem") && beans.get("columnLayoutItem") instanceof ColumnLayoutItem ? ((ColumnLayoutItem) beans.get("columnLayoutItem")).getColumnHeadingKey() : NULL_REFERENCE;
            String oldCellValue = event.getOldValue() != null ? event.getOldValue().toString() : NULL_REFERENCE;
            log.trace(String.format("Processing cell <%s> (issue=<%s>, column=<%s>) with old value: <%s> (beans: %s)", cellKey, issueKey, column, oldCellValue, beans));

            // Returning true lets JETT go on processing the cell normally.
            return true;
        }

        @Override
        public void cellProcessed(CellEvent event) {
            String cellKey = event.getCell() != null ? SheetUtil.getCellKey(event.getCell()) : NULL_REFERENCE;
            String newCellValue = event.getNewValue() != null ? event.getNewValue().toString() : NULL_REFERENCE;
            log.trace(String.format("Cell <%s> set to new value: <%s>", cellKey, newCellValue));
        }
    }


    /**
     * After each sheet is transformed, fills every cell that is still blank with a solid coral
     * background so that gaps in the template output stand out.
     */
    private static class BlankCellColoringSheetListener implements SheetListener {
        @Override
        public boolean beforeSheetProcessed(SheetEvent event) {
            // Never vetoes a sheet; all the work happens after processing.
            return true;
        }

        @Override
        public void sheetProcessed(SheetEvent event) {
            Sheet sheet = event.getSheet();

            // Created lazily, so sheets without blank cells get no new style, and all blank cells
            // on a sheet share one style instead of adding one per cell.
            CellStyle cellStyle = null;
            for (Row row : sheet) {
                for (Cell cell : row) {
                    if (cell != null && isBlank(cell)) {
                        if (cellStyle == null) {
                            cellStyle = sheet.getWorkbook().createCellStyle();
                            cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.CORAL.getIndex());
                            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        }
                        // Replaces the cell's whole style, so any earlier borders or number
                        // formats on blank cells are lost.
                        cell.setCellStyle(cellStyle);
                    }
                }
            }
        }

        /**
         * A cell counts as blank when the string from RendererUtils.getCellStringValue is null,
         * empty or whitespace only.
         */
        private static boolean isBlank(Cell cell) {
            return StringUtils.isBlank(RendererUtils.getCellStringValue(cell));
        }
    }

}
