/*
 * Exports a JavaFX TableView as a CSV file or a PDF report, or prints it scaled to one A4 page.
 * Each export asks for a target file through a save dialog and reports the outcome in an alert.
 * Both exports skip the table's first column, read the column headers from the TableView and read
 * the values for each item in the given source list through each column's cell value factory. The
 * PDF export also reads organisation details and a logo from the database for its letterhead, and
 * it ends with a signature block for the given user. The two print methods share the fitting
 * logic, and the second only hides the first column around it.
 */
package calriria.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import calriria.database.DatabaseHelper;
import calriria.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TableExportUtils {

    // -------------------- Export to CSV --------------------
    public static <T> void exportToCSV(Stage stage, TableView<T> table, List<T> sourceList, String defaultFileName) {
        // Nothing is written if the dialog is cancelled.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");
        fileChooser.setInitialFileName(defaultFileName + ".csv");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            // FileWriter uses the platform default encoding and overwrites an existing file.
            try (FileWriter fw = new FileWriter(file)) {

                // Write table headers (skip first column)
                for (int i = 1; i < table.getColumns().size(); i++) {
                    TableColumn<T, ?> col = table.getColumns().get(i);
                    fw.write(col.getText());
                    if (i < table.getColumns().size() - 1) fw.write(",");
                }
                fw.write("\n");

                // Write table rows
                for (T item : sourceList) {
                    for (int i = 1; i < table.getColumns().size(); i++) {
                        TableColumn<T, ?> col = table.getColumns().get(i);
                        Object cellData = col.getCellData(item);
                        // Commas are removed rather than quoted, so each value stays one CSV
                        // field. For example, "1,200" is written as "1200". A value with a quote or
                        // line break is quoted, its quotes doubled.
                        String cellText = cellData == null ? "" : cellData.toString().replaceAll(",", "");
                        if (cellText.matches("(?s).*[\"\r\n].*")) cellText = "\"" + cellText.replace("\"", "\"\"") + "\"";
                        fw.write(cellText);
                        if (i < table.getColumns().size() - 1) fw.write(",");
                    }
                    fw.write("\n");
                }
                fw.flush();
                showAlert("Export Successful", "CSV exported successfully to:\n" + file.getAbsolutePath());

            } catch (IOException ex) {
                ex.printStackTrace();
                showAlert("Export Failed", "An error occurred while exporting:\n" + ex.getMessage());
            }
        }
    }

    // -------------------- Export to PDF --------------------
    public static <T> void exportToPDF(Stage stage, TableView<T> table, List<T> sourceList, String defaultFileName,
                                       String reportTitle, User loggedInUser) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save PDF File");
        fileChooser.setInitialFileName(defaultFileName + ".pdf");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        File file = fileChooser.showSaveDialog(stage);
        // Cancelling the dialog ends the export before any data check or file creation.
        if (file == null) return;

        // An empty list stops the export before the output stream is opened, so no empty file is
        // created.
        if (sourceList == null || sourceList.isEmpty()) {
            showAlert("No Data", "There is no data to export.");
            return;
        }

        FileOutputStream out = null;
        try {
            // --- Organization details ---
            String orgName = "", address = "", phone = "", email = "", website = "", foundedYear = "", slogan = "";
            byte[] logoBytes = null;

            Connection conn = DatabaseHelper.connect();
            Statement st = conn.createStatement();
            // Only the first organisation row is used; with no row the letterhead fields stay
            // empty strings and the logo is skipped.
            ResultSet rs = st.executeQuery("SELECT * FROM OrganisationT LIMIT 1");
            if (rs.next()) {
                orgName = rs.getString("Org_Name");
                address = rs.getString("Address");
                phone = rs.getString("Contact_Number");
                email = rs.getString("Email");
                website = rs.getString("Website");
                foundedYear = rs.getString("Founded_Year");
                slogan = rs.getString("Slogan");
                logoBytes = rs.getBytes("Logo");
            }
            rs.close();
            st.close();

            // --- Auto page size based on column count ---
            int columnCount = table.getColumns().size() - 1; // skip first column
            // More than six exported columns switch to landscape A4: a table with 8 columns
            // exports 7, so the page is rotated.
            Rectangle pageSize = (columnCount > 6) ? PageSize.A4.rotate() : PageSize.A4;

            // --- Create PDF document ---
            Document document = new Document(pageSize, 36, 36, 70, 50);
            // The stream is kept in out so the catch block can close it and delete the partial
            // file.
            PdfWriter writer = PdfWriter.getInstance(document, out = new FileOutputStream(file));

            // --- Footer with page numbers ---
            writer.setPageEvent(new PdfPageEventHelper() {
                Font footerFont = new Font(Font.FontFamily.HELVETICA, 9);

                @Override
                public void onEndPage(PdfWriter writer, Document document) {
                    PdfContentByte cb = writer.getDirectContent();
                    Phrase footer = new Phrase("Page " + writer.getPageNumber(), footerFont);
                    // Centres the page number horizontally and places it 10 points below the
                    // bottom margin line.
                    ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, footer,
                            (document.right() + document.left()) / 2, document.bottom() - 10, 0);
                }
            });

            document.open();

            // --- Organization Header ---
            PdfPTable headerTable = new PdfPTable(2);
            headerTable.setWidthPercentage(100);
            // The logo column takes one fifth of the width and the organisation text four fifths.
            headerTable.setWidths(new int[]{1, 4});

            if (logoBytes != null) {
                Image logo = Image.getInstance(logoBytes);
                logo.scaleToFit(60, 60);
                PdfPCell logoCell = new PdfPCell(logo);
                logoCell.setBorder(Rectangle.NO_BORDER);
                headerTable.addCell(logoCell);
            } else {
                // Fills the logo slot with an empty cell so the text still lands in the second
                // column.
                headerTable.addCell(new PdfPCell(new Phrase("")));
            }

            Font orgFont = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD);
            Font infoFont = new Font(Font.FontFamily.HELVETICA, 10);

            // Null fields from the database are concatenated as the text null, since Java string
            // concatenation turns null into that word.
            Paragraph org = new Paragraph(orgName, orgFont);
            org.add(new Chunk("\n" + address, infoFont));
            org.add(new Chunk("\nTel: " + phone + " | Email: " + email, infoFont));
            org.add(new Chunk("\n" + website, infoFont));
            if (slogan != null && !slogan.isEmpty())
                org.add(new Chunk("\n\"" + slogan + "\"", infoFont));

            PdfPCell textCell = new PdfPCell(org);
            textCell.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(textCell);
            document.add(headerTable);
            document.add(new Paragraph(" "));

            // --- Title & Date ---
            Font titleFont = new Font(Font.FontFamily.HELVETICA, 15, Font.BOLD);
            // Throws if reportTitle is null, which ends in the failure path below.
            Paragraph title = new Paragraph(reportTitle.toUpperCase(), titleFont);
            title.setAlignment(Element.ALIGN_CENTER);
            document.add(title);

            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
            Paragraph generated = new Paragraph("Generated on: " + date, new Font(Font.FontFamily.HELVETICA, 9));
            generated.setAlignment(Element.ALIGN_CENTER);
            document.add(generated);
            document.add(new Paragraph(" "));

            // --- Prepare PDF Table ---
            PdfPTable pdfTable = new PdfPTable(columnCount);
            pdfTable.setWidthPercentage(100);
            // Marks the first row as the header so iText repeats it at the top of every page the
            // table spans.
            pdfTable.setHeaderRows(1);

            float[] widths = new float[columnCount];
            Arrays.fill(widths, 1f);
            pdfTable.setWidths(widths);

            Font headerFont = new Font(Font.FontFamily.HELVETICA, 11, Font.BOLD);
            Font cellFont = new Font(Font.FontFamily.HELVETICA, 10);

            // --- Headers (skip first column) ---
            for (int i = 1; i < table.getColumns().size(); i++) {
                TableColumn<T, ?> col = table.getColumns().get(i);
                PdfPCell headerCell = new PdfPCell(new Phrase(col.getText(), headerFont));
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                headerCell.setPadding(6);
                headerCell.setBorderWidth(1);
                pdfTable.addCell(headerCell);
            }

            // --- Table Rows ---
            for (T item : sourceList) {
                for (int i = 1; i < table.getColumns().size(); i++) {
                    TableColumn<T, ?> col = table.getColumns().get(i);
                    Object value = col.getCellData(item);
                    PdfPCell cell = new PdfPCell(new Phrase(value == null ? "" : value.toString(), cellFont));
                    cell.setPadding(5);
                    cell.setBorderWidth(0.7f);
                    pdfTable.addCell(cell);
                }
            }

            document.add(pdfTable);

            // --- Signature Section ---
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));

            Font footerFont = new Font(Font.FontFamily.HELVETICA, 10);
            // loggedInUser must not be null; a null user throws here and goes to the catch block,
            // which deletes the file.
            Paragraph prepared = new Paragraph(
                    "Prepared By: " + loggedInUser.getFirstName() +
                            "\n\nSignature: ______________________________" +
                            "\n\n" + loggedInUser.getRole(),
                    footerFont
            );
            prepared.setAlignment(Element.ALIGN_LEFT);
            document.add(prepared);

            // Closing the document writes the rest of the PDF and closes the output stream.
            document.close();
            showAlert("Export Successful", "PDF exported successfully to:\n" + file.getAbsolutePath());

        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed export leaves no half-written file behind.
            if (out != null) {
                // A failure while closing is ignored so the delete and the alert still run.
                try { out.close(); } catch (IOException closeFailure) { }
                file.delete();
            }
            showAlert("Export Failed", "Error exporting PDF:\n" + ex.getMessage());
        }
    }

    // -------------------- Utility: Show Alert --------------------
    private static void showAlert(String title, String message) {
        // Success and failure alike use the INFORMATION alert type, only the title differs.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

/**
 * Fits a TableView on A4 paper and optionally rotates to landscape.
 * Scales proportionally so the full width/height fit the printable area.
 *
 * @param table        TableView you want to print
 * @param ownerStage   Parent JavaFX window (used for dialog focus)
 * @param landscape    Set to true to print in landscape
 */
public static <T> void printTableFittedA4(TableView<T> table, Stage ownerStage, boolean landscape) {
    Printer printer = Printer.getDefaultPrinter();
    if (printer == null) {
        showAlert("No printer found", "Please install or select a printer.");
        return;
    }

    // Uses the default printer; the dialog shown later may still let the user pick another.
    PrinterJob job = PrinterJob.createPrinterJob(printer);
    if (job == null) {
        showAlert("Print error", "Could not create a print job.");
        return;
    }

    // --- Build the A4 layout (portrait or landscape)
    PageLayout pageLayout = printer.createPageLayout(
            Paper.A4,
            landscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT,
            Printer.MarginType.DEFAULT);

    // --- Compute proportional scale to fit printable area
    table.applyCss();
    // CSS and layout are applied first so the bounds read next match the rendered table.
    table.layout(); // ensures bounds are correct

    double printableW = pageLayout.getPrintableWidth();
    double printableH = pageLayout.getPrintableHeight();
    double nodeW      = table.getBoundsInParent().getWidth();
    double nodeH      = table.getBoundsInParent().getHeight();

    double scaleX = printableW / nodeW;
    double scaleY = printableH / nodeH;
    // The smaller ratio keeps the aspect ratio and fits both sides. For example, a printable area
    // of 523 by 770 and a table of 900 by 600 give 0.581 and 1.283, so 0.581 is used. A table
    // smaller than the page is scaled up.
    double scale  = Math.min(scaleX, scaleY);          // keep proportions

    Scale transform = new Scale(scale, scale, 0, 0);   // pivot top-left
    // The scale is added to the live node, so the table on screen is scaled too until it is
    // removed below.
    table.getTransforms().add(transform);

    // --- Show print dialog and print
    boolean proceed = job.showPrintDialog(ownerStage);
    if (proceed) {
        // endJob is called only when the page printed; a cancelled dialog or failed page skips it.
        boolean ok = job.printPage(pageLayout, table);
        if (ok) {
            job.endJob();
        }
    }

    // --- Clean up
    table.getTransforms().remove(transform);
}

/**
 * Convenience wrapper for tables whose FIRST column must be hidden.
 * Works regardless of what the hidden column is (button, checkbox, etc.).
 */
public static <T> void printTableWithoutFirstColumn(TableView<T> table, Stage ownerStage, boolean landscape) {
    // An empty column list is reported instead of reaching get(0), which would throw.
    if (table.getColumns().isEmpty()) {
        showAlert("Nothing to print", "The table has no columns.");
        return;
    }

    TableColumn<T, ?> first = table.getColumns().get(0);
    boolean wasVisible = first.isVisible();
    // Hiding the column drops it from layout, so the fitted width covers only the remaining
    // columns.
    first.setVisible(false);             // hide
    try {
        printTableFittedA4(table, ownerStage, landscape);
    } finally {
        // Runs even if printing throws, so the column ends up as visible or hidden as it was
        // before.
        first.setVisible(wasVisible);    // restore
    }
}

}
