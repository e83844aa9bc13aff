package au.com.aldafen.sharedliberaray;

import java.util.ArrayList;
import java.util.Date;

/**
 * The count of rows on the current list, the company profile entries, and the older app's records as
 * DatabaseHandler reads them (amounts as doubles, dates as Dates).
 */
public class DataTypes {
    public static int listCount = 0;

    public static void setListCount(int count) { listCount = count; }

    public enum ProfileEntryType { LOGO, NAME, EMAIL, ADDRESS1, ADDRESS2, PHONE, OTHER }

    /** One line of the company profile: its text, or for LOGO the image bytes. */
    public static class CompanyProfileLine {
        public ProfileEntryType type = ProfileEntryType.OTHER;
        public String text = "";
        public byte[] imageBytes = new byte[0];
    }

    public static class CustomerContact {
        public long id;
        public String contactName = "";
        public String email = "";
        public String phone = "";
        public int terms;
        /** "line1!line2" */
        public String billingAddress = "";
        /** "line1!line2" */
        public String shippingAddress = "";
    }

    public static class InvoiceSavedItem {
        public String title = "";
        public String description = "";
        public double rate;
        public boolean taxable;
    }

    public static class InvoiceItem {
        public String code = "";
        public String title = "";
        public String description = "";
        public double rate;
        public double qty;
        public boolean taxable;
    }

    public static class InvoiceFigure {
        public int type;
        public boolean visible;
        public String title = "";
    }

    public static class InvoiceDetail {
        public int type;
        public String title = "";
        public String text = "";
    }

    public static class InvoiceImage {
        public byte[] invoiceImageBitmap = new byte[0];
    }

    /** What an estimate and an invoice have in common; tax1 and tax2 are amounts, not rates. */
    public static class Document {
        public long id;
        public Date date = new Date(0);
        public Date signatureDate = new Date(0);
        public long customerId;
        public double tax1;
        public double tax2;
        public double shipping;
        public double discount;
        public boolean paid;
        public double paidAmount;
        public String comments = "";
        public String commentsTitle = "";
        public String signatureTitle = "";
        public byte[] signatureBytes = new byte[0];
        public ArrayList<InvoiceItem> items = new ArrayList<>();
        public ArrayList<InvoiceFigure> figures = new ArrayList<>();
        public ArrayList<InvoiceDetail> details = new ArrayList<>();
        public ArrayList<InvoiceImage> images = new ArrayList<>();
    }

    public static class Estimate extends Document {
        public int estimateSerial;
    }

    public static class Invoice extends Document {
        public String serial = "";
    }
}
