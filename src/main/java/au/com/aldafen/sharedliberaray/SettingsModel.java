/*
 * Each setting is one key in the app's private "settings" preferences file, and each getter passes
 * its own default for when the key is absent. Setters write with apply, so a new value reads back
 * at once while the disk write happens later. formatCurrency reads the currency and number-format
 * getters on every call, so a setter's change shows in the next result.
 */
package au.com.aldafen.sharedliberaray;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * The older app's settings, kept in SharedPreferences: prefixes, currency and number format, taxes,
 * column titles, the migration's done flags, first time, subscription and the last review version.
 */
public class SettingsModel {
    /**
     * Kept for the package manager lookup in getVersionName.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public SettingsModel(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private String text(String key, String fallback) { return prefs.getString(key, fallback); }
    /**
     * Each setter opens and applies its own editor, so a run of setters makes one write each.
     */
    private void putText(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private boolean flag(String key, boolean fallback) { return prefs.getBoolean(key, fallback); }
    private void putFlag(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    /**
     * The installed package's version name, or an empty string when the lookup throws
     * NameNotFoundException.
     */
    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The prefixes have no setters here and come back as stored or as the defaults.
     */
    public String getEstimatePrefix() { return text("estimatePrefix", "EST"); }
    public String getInvoicePrefix() { return text("invoicePrefix", "INV"); }

    public String getCurrency() { return text("currency", "$"); }
    public void setCurrency(String value) { putText("currency", value); }
    public boolean getCurrencyFront() { return flag("currencyFront", true); }
    public void setCurrencyFront(boolean value) { putFlag("currencyFront", value); }
    /**
     * Used as the format precision in formatCurrency; defaults to 2.
     */
    public int getDecimalPlacement() { return prefs.getInt("decimalPlacement", 2); }
    public void setDecimalPlacement(int value) { prefs.edit().putInt("decimalPlacement", value).apply(); }
    public String getDecimalSymbol() { return text("decimalSymbol", "."); }
    public void setDecimalSymbol(String value) { putText("decimalSymbol", value); }
    public String getThousandSymbol() { return text("thousandSymbol", ","); }
    public void setThousandSymbol(String value) { putText("thousandSymbol", value); }

    /** The value with getDecimalPlacement() decimals, the decimal and thousand symbols, and the currency in front or behind. */
    public String formatCurrency(double value) {
        // Locale.ROOT fixes ',' for grouping and '.' for the decimal point whatever the device
        // locale, so the loop below can find them; with 2 places, 1234.5 becomes "1,234.50".
        String plain = String.format(Locale.ROOT, "%,." + getDecimalPlacement() + "f", value);
        StringBuilder number = new StringBuilder();
        // Characters are read from plain, not from the result, so symbols of any length, or
        // swapped symbols, don't clash: thousand " " and decimal "," turn "1,234.50" into "1
        // 234,50".
        for (char c : plain.toCharArray()) {
            if (c == ',') number.append(getThousandSymbol());
            else if (c == '.') number.append(getDecimalSymbol());
            else number.append(c);
        }
        // With "$" in front, 1234.5 gives "$1,234.50", and behind it gives "1,234.50$"; a negative
        // value keeps its sign after a front currency, as "$-1,234.50".
        return getCurrencyFront() ? getCurrency() + number : number + getCurrency();
    }

    public String getTax1Abbreviation() { return text("tax1Abbreviation", "Tax 1"); }
    public String getTax2Abbreviation() { return text("tax2Abbreviation", "Tax 2"); }
    /**
     * The tax settings have no setters here; unset rates read as 0.
     */
    public float getTax1Rate() { return prefs.getFloat("tax1Rate", 0f); }
    public float getTax2Rate() { return prefs.getFloat("tax2Rate", 0f); }
    /** 0 no tax, 1 single tax, other values compound tax. */
    public int getTaxType() { return prefs.getInt("taxType", 0); }

    /**
     * Column titles default to English words and have no setters here.
     */
    public String getAmountTitle() { return text("amountTitle", "Amount"); }
    public String getItemTitle() { return text("itemTitle", "Item"); }
    public String getEstimateNoTitle() { return text("estimateNoTitle", "Estimate No"); }
    public String getEstimateDateTitle() { return text("estimateDateTitle", "Estimate Date"); }
    public String getRateTitle() { return text("rateTitle", "Rate"); }
    public String getSubtotalTitle() { return text("subtotalTitle", "Subtotal"); }
    public String getTotalTitle() { return text("totalTitle", "Total"); }
    public String getShippingTitle() { return text("shippingTitle", "Shipping"); }
    public String getDiscountTitle() { return text("discountTitle", "Discount"); }
    public String getCodeTitle() { return text("codeTitle", "Code"); }

    public String getBillingAddress() { return text("billingAddress", ""); }
    public void setBillingAddress(String value) { putText("billingAddress", value); }
    public String getShippingAddress() { return text("shippingAddress", ""); }
    public void setShippingAddress(String value) { putText("shippingAddress", value); }

    /**
     * Each done flag starts false and is stored under its own key, so each one is set separately.
     */
    public boolean getSyncCustomersDone() { return flag("syncCustomersDone", false); }
    public void setSyncCustomersDone(boolean value) { putFlag("syncCustomersDone", value); }
    public boolean getSyncProfileDone() { return flag("syncProfileDone", false); }
    public void setSyncProfileDone(boolean value) { putFlag("syncProfileDone", value); }
    public boolean getSyncItemsDone() { return flag("syncItemsDone", false); }
    public void setSyncItemsDone(boolean value) { putFlag("syncItemsDone", value); }
    public boolean getSyncListDone() { return flag("syncListDone", false); }
    public void setSyncListDone(boolean value) { putFlag("syncListDone", value); }
    public boolean getSyncInvoiceListDone() { return flag("syncInvoiceListDone", false); }
    public void setSyncInvoiceListDone(boolean value) { putFlag("syncInvoiceListDone", value); }

    /**
     * firstTime reads true until it is stored false; subscribed reads false and the review version
     * empty until stored.
     */
    public boolean getFirstTime() { return flag("firstTime", true); }
    public void setFirstTime(boolean value) { putFlag("firstTime", value); }
    public boolean getSubscribed() { return flag("subscribed", false); }
    public void setSubscribed(boolean value) { putFlag("subscribed", value); }
    public String getLastReviewVersion() { return text("lastReviewVersion", ""); }
    public void setLastReviewVersion(String value) { putText("lastReviewVersion", value); }
}
