/*
 * Holds the settings as public fields with defaults, so a new instance is already complete: flags
 * "0", titles empty, "$" with "." and "," as separators, and new nested language, tax, company and
 * address objects. The estimate and invoice groups match field for field. The setters for nested
 * objects swap the object whole rather than copying into it.
 */
package au.com.aldafen.sharedliberaray.models;

/**
 * The user's settings node. Fields are stored under their own names; flags are "1" or "0".
 */
public class AppSettingsModel {
    public String estimateAlwaysShowOptionalInfoSignatureRight = "0";
    public String estimateAlwaysShowOptionalInfoSignatureLeft = "0";
    public String estimateAlwaysShowOptionalInfoOtherComments = "0";
    public String estimateAlwaysShowOptionalInfoFinalNote = "0";
    public String ESTIMATE_finalPageNote = "";
    public String ESTIMATE_otherCommentsTitle = "";
    public String ESTIMATE_LEFT_signatureTitle = "";
    public String ESTIMATE_RIGHT_signatureTitle = "";
    public String invoiceAlwaysShowOptionalInfoSignatureRight = "0";
    public String invoiceAlwaysShowOptionalInfoSignatureLeft = "0";
    public String invoiceAlwaysShowOptionalInfoOtherComments = "0";
    public String invoiceAlwaysShowOptionalInfoFinalNote = "0";
    public String INVOICE_finalPageNote = "";
    public String INVOICE_otherCommentsTitle = "";
    public String INVOICE_LEFT_signatureTitle = "";
    public String INVOICE_RIGHT_signatureTitle = "";
    /**
     * Boxed Integers, unlike the string flags; decimal_placement defaults to 1 here, while
     * SettingsModel's decimal placement defaults to 2.
     */
    public Integer currency_placement = 0;
    public Integer decimal_placement = 1;
    public String currency_symbol = "$";
    public String new_decimal_symbol = ".";
    public String new_thousand_symbol = ",";
    /**
     * Each nested object starts as its own new instance, so none is null until something sets
     * null.
     */
    public LanguageDefaultsModel language = new LanguageDefaultsModel();
    public TaxSettingsModel settings = new TaxSettingsModel();
    public CompanyProfileModel company = new CompanyProfileModel();
    public AddressObj address = new AddressObj();

    public void setSettings(TaxSettingsModel settings) { this.settings = settings; }
    public void setCompany(CompanyProfileModel company) { this.company = company; }
    public void setAddress(AddressObj address) { this.address = address; }
    public void setCurrency_symbol(String currency_symbol) { this.currency_symbol = currency_symbol; }
    public void setLanguage(LanguageDefaultsModel language) { this.language = language; }
}
