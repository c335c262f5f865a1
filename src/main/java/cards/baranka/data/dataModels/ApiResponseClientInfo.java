/*
 * Models the client-info reply: the client's name and phone, feature switches, start and referral
 * links, chat widget IDs and the list of cards, and a helper picks which cards can take a deposit.
 */
package cards.baranka.data.dataModels;

import java.util.ArrayList;
import java.util.List;

public class ApiResponseClientInfo extends ApiResponse{
    public ClientInfo response;

    public static class ClientInfo {
        public String firstName;
        public String secondName;
        public String lastName;
        public String phone;

        /**
         * These switches arrive as strings, while showRequisites and showAgreement are ints, so
         * each kind must be compared by its own type.
         */
        public String showReferral;
        public String showJumper;
        public String showCashbox;
        public String showIntercom;
        public int showRequisites;
        public AuthCashbox autoCashbox;
        public String startUrl;
        public String referralUrl;

        public int showAgreement = 0;

        /**
         * The "0" defaults stay in place when a reply leaves these keys out, because Gson builds
         * this static class through its no-argument constructor.
         */
        public String showOrders = "0";
        public String showReferralHistory = "0";
        public List<ClientCard> cards;
        public JivoSite jivoSite;

        /**
         * Requires cards and exceptCardId to be non-null. For example, with deposit cards "5" and
         * "7" and exceptCardId "5", the method returns only card "7".
         */
        public List<ClientCard> getDepositCards(String exceptCardId){
            List<ClientCard> result = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                // A card qualifies only when useForDeposit is exactly 1 and its id differs from
                // the excluded id.
                if (cards.get(i).useForDeposit == 1 && cards.get(i).id.compareTo(exceptCardId) != 0)
                    result.add(cards.get(i));
            }
            return result;
        }

        public String contactsUrl;
        public boolean wasShownMapForPush;
    }

    public static class AuthCashbox {
        public Boolean enabled;
        public List<String> aggregators;
    }

    public static class JivoSite {
        public String siteId;
        public String widgetId;
    }

    public static class ClientCard
    {
        public String id;
        public String cardNumber;
        public String name;
        public String balance;
        public String colorHex;
        public String logoUrl;

        public String updateTime;
        public String balanceFrozen;
        public int canDeposit;
        public int canWithdraw;

        public int useForDeposit;
    }
}
