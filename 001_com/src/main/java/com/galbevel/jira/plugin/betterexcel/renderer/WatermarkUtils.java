/*
 * Sets a bundled PNG as the background picture of each sheet in an XLSX workbook by editing the
 * OOXML package directly. The image is stored once in the workbook's picture data. Each sheet then
 * gets a package relationship to that image part, plus a picture element whose relationship id
 * attribute points at it.
 */
package com.galbevel.jira.plugin.betterexcel.renderer;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.TypeStoreUser;

public class WatermarkUtils {

    private static Logger log = Logger.getLogger(WatermarkUtils.class);

    /**
     * Qualified names of the worksheet picture element and its relationship id attribute, used to
     * edit the sheet XML through the low-level XMLBeans store.
     */
    private static final QName PICTURE_NAME = new QName("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "picture");
    private static final QName ID_NAME = new QName("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");

    private static final String EVALUATION_WATERMARK_IMAGE = "/images/ewm.png";

    /**
     * Sets the evaluation watermark as the background picture of every sheet (XLSX workbooks only).
     */
    public static void setEvaluationWatermarkImage(Workbook workbook) {
        // Any other Workbook implementation is returned unchanged.
        if (!(workbook instanceof XSSFWorkbook)) {
            return;
        };
        InputStream in = null;
        try {
            in = WatermarkUtils.class.getResourceAsStream(EVALUATION_WATERMARK_IMAGE);
            // All sheets share this one image; a workbook with zero sheets still gets the picture,
            // but nothing references it.
            int pictureIndex = workbook.addPicture(IOUtils.toByteArray(in), Workbook.PICTURE_TYPE_PNG);
            // The index returned by addPicture finds the same picture data in getAllPictures, and
            // that part's name becomes the relationship target.
            POIXMLDocumentPart poiXmlDocumentPart = (POIXMLDocumentPart) workbook.getAllPictures().get(pictureIndex);
            // add relation from sheet to the picture data
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(i);
                PackagePartName packagePartName = poiXmlDocumentPart.getPackagePart().getPartName();
                String imagesRelation = XSSFRelation.IMAGES.getRelation();
                // Each sheet needs its own relationship, because relationship ids are scoped to
                // the part that owns them.
                PackageRelationship rel = sheet.getPackagePart().addRelationship(packagePartName, TargetMode.INTERNAL, imagesRelation, null);
                String relId = rel.getId();
                // set background picture to sheet
                @SuppressWarnings({"deprecation" })
                TypeStoreUser picture = ((TypeStoreUser) sheet.getCTWorksheet()).get_store().add_element_user(PICTURE_NAME);
                if (picture != null) {
                    SimpleValue idAtr = (SimpleValue) picture.get_store().find_attribute_user(ID_NAME);
                    if (idAtr == null) {
                        idAtr = (SimpleValue) picture.get_store().add_attribute_user(ID_NAME);
                    }
                    idAtr.setStringValue(relId);
                }
            }
        } catch (Exception ex) {
            log.error("Failed to set the evaluation watermark image", ex);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
