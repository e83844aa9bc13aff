/*
 * Holds the default tax setup as private fields with a getter and setter each, the bean shape a
 * property mapper can read and fill. Rates start at zero, the abbreviations start empty and the
 * type starts as "No Tax", so a fresh instance describes no tax at all.
 */
package au.com.aldafen.sharedliberaray.models;

/**
 * The default taxes: their abbreviations, rates in percent and the tax type ("No Tax", "Single Tax", "Compound Tax").
 */
public class TaxSettingsModel {
    private String taxAbreviation1 = "";
    private String taxAbreviation2 = "";
    private float taxRate1 = 0f;
    private float taxRate2 = 0f;
    private String taxType = "No Tax";

    public String getTaxAbreviation1() { return taxAbreviation1; }
    public void setTaxAbreviation1(String taxAbreviation1) { this.taxAbreviation1 = taxAbreviation1; }
    public String getTaxAbreviation2() { return taxAbreviation2; }
    public void setTaxAbreviation2(String taxAbreviation2) { this.taxAbreviation2 = taxAbreviation2; }
    public float getTaxRate1() { return taxRate1; }
    public void setTaxRate1(float taxRate1) { this.taxRate1 = taxRate1; }
    public float getTaxRate2() { return taxRate2; }
    public void setTaxRate2(float taxRate2) { this.taxRate2 = taxRate2; }
    public String getTaxType() { return taxType; }
    public void setTaxType(String taxType) { this.taxType = taxType; }
}
