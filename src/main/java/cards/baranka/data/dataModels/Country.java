/*
 * Holds one country's ID, display name, phone code, maximum phone length and sort key, and derives
 * a flag icon and a "+"-prefixed dialing prefix for the country picker.
 */
package cards.baranka.data.dataModels;

import cards.baranka.R;

public class Country {
    private int countryId;
    private String countryName;
    private String phoneCode;
    private int maxLength;
    private int sort;

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * Matches the Russian display name exactly. An unknown name falls back to the Russian flag,
     * and a null name throws because a switch on a String rejects null.
     */
    public int getIconResource(){
        switch(getCountryName()){
            case "Россия":
                return R.drawable.ic_russia;
            case "Украина":
                return R.drawable.ic_ukraine;
            case "Армения":
                return R.drawable.ic_armenia;
            case "Белоруссия":
                return R.drawable.ic_belarus;
            case "Грузия":
                return R.drawable.ic_georgia;
            case "Казахстан":
                return R.drawable.ic_kazahstan;
            default:
                return R.drawable.ic_russia;
        }
    }

    public String getPhonePrefix() {
        // A phoneCode of "7" gives "+7"; if phoneCode is null, the result is "+null".
        return "+" + phoneCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Returns the server-supplied sort key, which callers can use to order the list.
     */
    public int getOrder() {
        return sort;
    }

    public Country(int countryId, String countryName, String phoneCode, int maxLength, int sort) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.phoneCode = phoneCode;
        this.maxLength = maxLength;
        this.sort = sort;
    }
}
