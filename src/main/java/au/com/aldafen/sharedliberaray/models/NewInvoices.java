/*
 * Holds one document as private fields with plain getters and setters. The no-argument constructor
 * keeps every declared default, and the long constructor takes every field in declaration order.
 * copy goes through that constructor with new ArrayLists for the seven lists. It shares the
 * addresses, client, project and the lists' elements with the original. Getters return the held
 * lists and objects themselves, so callers change the document in place.
 */
package au.com.aldafen.sharedliberaray.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An estimate or an invoice as stored under Quotes or Invoices. Dates are epoch seconds; a row with an
 * empty id is a list header whose title names its group.
 */
public class NewInvoices {
    /**
     * Both dates stay 0 until set; nothing here derives dueDate from date and terms.
     */
    private long dueDate = 0;
    /**
     * A float amount, 0 until set; nothing in this class checks it against the products.
     */
    private float paid = 0f;
    /**
     * Each settings list starts as its own empty ArrayList, so no two new documents share one.
     */
    private List<FiguresSetting> additem_details_settings = new ArrayList<>();
    private boolean alignedToRightCompanyInfo = false;
    /**
     * billingAddress, client and shippingAddress start null, unlike the lists and project, so code
     * reading them has to check for null.
     */
    private AddressObj billingAddress = null;
    private Client client = null;
    private List<FiguresSetting> client_settings = new ArrayList<>();
    private long date = 0;
    private List<FiguresSetting> details_settings = new ArrayList<>();
    /**
     * discount and shippingValue are plain floats, 0 until set.
     */
    private float discount = 0f;
    private List<FiguresSetting> figures_settings = new ArrayList<>();
    private String finalNote = "";
    /**
     * Starts empty, so a new instance counts as a header row until an id is set.
     */
    private String id = "";
    private boolean is_done = false;
    /**
     * The left and right signatures each keep a date, file path, frame and title, all 0 or empty
     * until set.
     */
    private long leftSignatureDate = 0;
    private String leftSignatureFilePath = "";
    private String leftSignatureFrame = "";
    private String leftSignatureTitle = "";
    private String name = "";
    private String note = "";
    /**
     * number is a String, so a value such as "EST-0012" keeps its prefix and leading zeros.
     */
    private String number = "";
    private String otherCommentsText = "";
    private String otherCommentsTitle = "";
    /**
     * Photos are kept as strings; copy gives the copy its own list holding the same strings.
     */
    private List<String> photos = new ArrayList<>();
    /**
     * copy gives the copy a new products list holding the same Product objects, so editing a
     * product in one edits it in both.
     */
    private List<Product> products = new ArrayList<>();
    private List<FiguresSetting> profile_settings = new ArrayList<>();
    /**
     * Starts as a new Project, unlike client, so a new instance never returns null here.
     */
    private Project project = new Project();
    private long rightSignatureDate = 0;
    private String rightSignatureFilePath = "";
    private String rightSignatureFrame = "";
    private String rightSignatureTitle = "";
    private AddressObj shippingAddress = null;
    private float shippingValue = 0f;
    /**
     * Tax names start empty and percentages start at 0f.
     */
    private String tax1Name = "";
    private float tax1Percentage = 0f;
    private String tax2Name = "";
    private float tax2Percentage = 0f;
    /**
     * A plain int, so no term reads as 0, whereas Client keeps a nullable Integer.
     */
    private int terms = 0;
    private String title = "";

    /**
     * Leaves every field at the default declared above.
     */
    public NewInvoices() {
    }

    /**
     * Stores each argument as given, with no copy and no null check, so passing null for a list or
     * a title leaves that field null.
     */
    public NewInvoices(long dueDate, float paid, List<FiguresSetting> additem_details_settings,
            boolean alignedToRightCompanyInfo, AddressObj billingAddress, Client client,
            List<FiguresSetting> client_settings, long date, List<FiguresSetting> details_settings, float discount,
            List<FiguresSetting> figures_settings, String finalNote, String id, boolean is_done,
            long leftSignatureDate, String leftSignatureFilePath, String leftSignatureFrame,
            String leftSignatureTitle, String name, String note, String number, String otherCommentsText,
            String otherCommentsTitle, List<String> photos, List<Product> products,
            List<FiguresSetting> profile_settings, Project project, long rightSignatureDate,
            String rightSignatureFilePath, String rightSignatureFrame, String rightSignatureTitle,
            AddressObj shippingAddress, float shippingValue, String tax1Name, float tax1Percentage, String tax2Name,
            float tax2Percentage, int terms, String title) {
        this.dueDate = dueDate;
        this.paid = paid;
        this.additem_details_settings = additem_details_settings;
        this.alignedToRightCompanyInfo = alignedToRightCompanyInfo;
        this.billingAddress = billingAddress;
        this.client = client;
        this.client_settings = client_settings;
        this.date = date;
        this.details_settings = details_settings;
        this.discount = discount;
        this.figures_settings = figures_settings;
        this.finalNote = finalNote;
        this.id = id;
        this.is_done = is_done;
        this.leftSignatureDate = leftSignatureDate;
        this.leftSignatureFilePath = leftSignatureFilePath;
        this.leftSignatureFrame = leftSignatureFrame;
        this.leftSignatureTitle = leftSignatureTitle;
        this.name = name;
        this.note = note;
        this.number = number;
        this.otherCommentsText = otherCommentsText;
        this.otherCommentsTitle = otherCommentsTitle;
        this.photos = photos;
        this.products = products;
        this.profile_settings = profile_settings;
        this.project = project;
        this.rightSignatureDate = rightSignatureDate;
        this.rightSignatureFilePath = rightSignatureFilePath;
        this.rightSignatureFrame = rightSignatureFrame;
        this.rightSignatureTitle = rightSignatureTitle;
        this.shippingAddress = shippingAddress;
        this.shippingValue = shippingValue;
        this.tax1Name = tax1Name;
        this.tax1Percentage = tax1Percentage;
        this.tax2Name = tax2Name;
        this.tax2Percentage = tax2Percentage;
        this.terms = terms;
        this.title = title;
    }

    /**
     * Removing a photo from the copy leaves the original's photos as they were, but editing the
     * copy's client or one of its FiguresSetting entries also changes the original.
     */
    public NewInvoices copy() {
        // Many neighbouring arguments share a type, such as the four left-signature values. An
        // argument out of order here still compiles and puts values in the wrong fields, so keep
        // the constructor's order.
        return new NewInvoices(dueDate, paid, new ArrayList<>(additem_details_settings), alignedToRightCompanyInfo, billingAddress, client, new ArrayList<>(client_settings), date, new ArrayList<>(details_settings), discount, new ArrayList<>(figures_settings), finalNote, id, is_done, leftSignatureDate, leftSignatureFilePath, leftSignatureFrame, leftSignatureTitle, name, note, number, otherCommentsText, otherCommentsTitle, new ArrayList<>(photos), new ArrayList<>(products), new ArrayList<>(profile_settings), project, rightSignatureDate, rightSignatureFilePath, rightSignatureFrame, rightSignatureTitle, shippingAddress, shippingValue, tax1Name, tax1Percentage, tax2Name, tax2Percentage, terms, title);
    }

    public long getDueDate() { return dueDate; }
    /**
     * Stores the value as given; setting date does not move dueDate.
     */
    public void setDueDate(long dueDate) { this.dueDate = dueDate; }

    public float getPaid() { return paid; }
    public void setPaid(float paid) { this.paid = paid; }

    /**
     * Returns the held list, so adding to it changes this document.
     */
    public List<FiguresSetting> getAdditem_details_settings() { return additem_details_settings; }
    public void setAdditem_details_settings(List<FiguresSetting> additem_details_settings) { this.additem_details_settings = additem_details_settings; }

    public boolean getAlignedToRightCompanyInfo() { return alignedToRightCompanyInfo; }
    public void setAlignedToRightCompanyInfo(boolean alignedToRightCompanyInfo) { this.alignedToRightCompanyInfo = alignedToRightCompanyInfo; }

    /**
     * Null unless a billing address was set.
     */
    public AddressObj getBillingAddress() { return billingAddress; }
    public void setBillingAddress(AddressObj billingAddress) { this.billingAddress = billingAddress; }

    /**
     * Null unless a client was set.
     */
    public Client getClient() { return client; }
    public void setClient(Client client) { this.client = client; }

    public List<FiguresSetting> getClient_settings() { return client_settings; }
    public void setClient_settings(List<FiguresSetting> client_settings) { this.client_settings = client_settings; }

    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }

    public List<FiguresSetting> getDetails_settings() { return details_settings; }
    public void setDetails_settings(List<FiguresSetting> details_settings) { this.details_settings = details_settings; }

    public float getDiscount() { return discount; }
    public void setDiscount(float discount) { this.discount = discount; }

    public List<FiguresSetting> getFigures_settings() { return figures_settings; }
    public void setFigures_settings(List<FiguresSetting> figures_settings) { this.figures_settings = figures_settings; }

    public String getFinalNote() { return finalNote; }
    public void setFinalNote(String finalNote) { this.finalNote = finalNote; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public boolean getIs_done() { return is_done; }
    public void setIs_done(boolean is_done) { this.is_done = is_done; }

    public long getLeftSignatureDate() { return leftSignatureDate; }
    public void setLeftSignatureDate(long leftSignatureDate) { this.leftSignatureDate = leftSignatureDate; }

    public String getLeftSignatureFilePath() { return leftSignatureFilePath; }
    public void setLeftSignatureFilePath(String leftSignatureFilePath) { this.leftSignatureFilePath = leftSignatureFilePath; }

    public String getLeftSignatureFrame() { return leftSignatureFrame; }
    public void setLeftSignatureFrame(String leftSignatureFrame) { this.leftSignatureFrame = leftSignatureFrame; }

    public String getLeftSignatureTitle() { return leftSignatureTitle; }
    public void setLeftSignatureTitle(String leftSignatureTitle) { this.leftSignatureTitle = leftSignatureTitle; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getOtherCommentsText() { return otherCommentsText; }
    public void setOtherCommentsText(String otherCommentsText) { this.otherCommentsText = otherCommentsText; }

    public String getOtherCommentsTitle() { return otherCommentsTitle; }
    public void setOtherCommentsTitle(String otherCommentsTitle) { this.otherCommentsTitle = otherCommentsTitle; }

    /**
     * Returns the held list itself; setPhotos stores the given list without copying.
     */
    public List<String> getPhotos() { return photos; }
    public void setPhotos(List<String> photos) { this.photos = photos; }

    /**
     * Returns the held list; adding a Product to it changes this document.
     */
    public List<Product> getProducts() { return products; }
    public void setProducts(List<Product> products) { this.products = products; }

    /**
     * This profile_settings is the document's own list, separate from CompanyProfileModel's list
     * of the same name.
     */
    public List<FiguresSetting> getProfile_settings() { return profile_settings; }
    public void setProfile_settings(List<FiguresSetting> profile_settings) { this.profile_settings = profile_settings; }

    /**
     * Non-null on a new instance, but setProject or the long constructor can store null.
     */
    public Project getProject() { return project; }
    public void setProject(Project project) { this.project = project; }

    public long getRightSignatureDate() { return rightSignatureDate; }
    public void setRightSignatureDate(long rightSignatureDate) { this.rightSignatureDate = rightSignatureDate; }

    public String getRightSignatureFilePath() { return rightSignatureFilePath; }
    public void setRightSignatureFilePath(String rightSignatureFilePath) { this.rightSignatureFilePath = rightSignatureFilePath; }

    public String getRightSignatureFrame() { return rightSignatureFrame; }
    public void setRightSignatureFrame(String rightSignatureFrame) { this.rightSignatureFrame = rightSignatureFrame; }

    public String getRightSignatureTitle() { return rightSignatureTitle; }
    public void setRightSignatureTitle(String rightSignatureTitle) { this.rightSignatureTitle = rightSignatureTitle; }

    /**
     * Null unless a shipping address was set.
     */
    public AddressObj getShippingAddress() { return shippingAddress; }
    public void setShippingAddress(AddressObj shippingAddress) { this.shippingAddress = shippingAddress; }

    public float getShippingValue() { return shippingValue; }
    public void setShippingValue(float shippingValue) { this.shippingValue = shippingValue; }

    public String getTax1Name() { return tax1Name; }
    public void setTax1Name(String tax1Name) { this.tax1Name = tax1Name; }

    public float getTax1Percentage() { return tax1Percentage; }
    /**
     * Any float is stored, negative or over 100 included.
     */
    public void setTax1Percentage(float tax1Percentage) { this.tax1Percentage = tax1Percentage; }

    public String getTax2Name() { return tax2Name; }
    public void setTax2Name(String tax2Name) { this.tax2Name = tax2Name; }

    public float getTax2Percentage() { return tax2Percentage; }
    public void setTax2Percentage(float tax2Percentage) { this.tax2Percentage = tax2Percentage; }

    public int getTerms() { return terms; }
    public void setTerms(int terms) { this.terms = terms; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
