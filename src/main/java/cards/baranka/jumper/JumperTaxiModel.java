/*
 * Plain data for one taxi app row: its package, icon resource, display name and status, with
 * status helpers for the row label and the checkbox state.
 */
package cards.baranka.jumper;

public class JumperTaxiModel {

    int taxiIcon;
    public String appPackage;
    String taxiName;
    public TaxiStatus taxiStatus;

    JumperTaxiModel(String appPackage, int taxiIcon, String taxiName, TaxiStatus taxiStatus) {
        this.taxiIcon = taxiIcon;
        this.appPackage = appPackage;
        this.taxiName = taxiName;
        this.taxiStatus = taxiStatus;
    }

    public static enum TaxiStatus {
        ENABLED,
        DISABLED,
        UNAVAILABLE,
        ERROR;

        /**
         * Gives the label shown in each row's status text.
         */
        public String stringValue() {
            switch(this) {
                case ENABLED:
                    return "На линии";
                case DISABLED:
                    return "Готов";
                case UNAVAILABLE:
                    return "Не установлен";
                case ERROR:
                    return "Не поддерживается";
            }
            return "Ошибка";
        }

        public boolean isEnabled() {
            return this == ENABLED;
        }

        /**
         * True only for UNAVAILABLE and ERROR, so DISABLED counts as neither enabled nor disabled
         * here.
         */
        public boolean isDisable() {
            return this == UNAVAILABLE || this == ERROR;
        }
    }
}
