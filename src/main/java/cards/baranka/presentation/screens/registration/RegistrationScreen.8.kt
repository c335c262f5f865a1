package cards.baranka.presentation.screens.registration

import android.view.View
import android.widget.Spinner
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.presentation.screens.Screen
import org.json.JSONObject

// SelectionField tracks a spinner bound to one registration field and the visibility of its parent view;
// the companion builds sample registration field and response JSON.
class RegistrationScreen : Screen() {
    /**
     * Couples one spinner with the registration field it edits; fieldIdx is that field's position
     * in the field list later passed to isRequired.
     */
    class SelectionField (
        var name:String,
        private val viewParent:View,
        var spinner:Spinner,
        var fieldIdx:Int) {
        /**
         * Holds the spinner's selection text as of construction; it is "" when nothing is
         * selected, for example when the adapter is empty.
         */
        var lastValue:String = if(spinner.selectedItem == null) "" else spinner.selectedItem.toString()
        /**
         * fieldIdx indexes rFields directly, so it must be below rFields.size or this throws
         * IndexOutOfBoundsException. A field counts only when both flags are set: visible=false
         * with required=true gives false, so a hidden field never counts as required.
         */
        fun isRequired(rFields: List<ApiResponseGetRegistrationFields.Field>) = rFields[fieldIdx].visible && rFields[fieldIdx].required

        fun show() {
            // Writes visibility only when it differs, so repeated show() calls leave an already
            // visible parent untouched.
            if(viewParent.visibility != View.VISIBLE)
                viewParent.visibility = View.VISIBLE
        }
        fun hide() {
            // GONE rather than INVISIBLE, so the hidden field's parent also gives up its layout
            // space.
            if(viewParent.visibility != View.GONE)
                viewParent.visibility = View.GONE
        }
    }

    /**
     * Both builders parse their literal on every call, so each caller gets its own JSONObject and
     * changes to one never reach another; malformed text would throw JSONException here.
     */
    companion object {
        /**
         * Sample of the registration field list. Each field has an id, title, type, step and
         * appStep, where appStep is either false or a number (1–3). "select" fields carry a values
         * array that can be empty or begin with an empty string. Fields can carry required,
         * visible and submitOnChange flags; the "html" entry has none of them, and one entry has
         * visible=false, which isRequired treats as not required.
         */
        fun createExample() = JSONObject("{\"driverAutoRegistration\":\"1\",\"fields\":[{\"id\":29,\"title\":\"Автоматическая регистрация водителей<\\/b>После правильного заполнения полей вы сразу сможете начать работу\",\"type\":\"html\",\"step\":1,\"appStep\":false},{\"id\":12,\"title\":\"Подключиться к Яндекс Такси\",\"type\":\"checkbox\",\"required\":false,\"visible\":true,\"submitOnChange\":true,\"value\":false,\"step\":1,\"appStep\":1},{\"id\":26,\"title\":\"Номер телефона\",\"type\":\"phone\",\"placeholder\":\"+79123456789\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":false},{\"id\":21,\"title\":\"Фамилия\",\"type\":\"text\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":22,\"title\":\"Имя\",\"type\":\"text\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":23,\"title\":\"Отчество\",\"type\":\"text\",\"required\":false,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":2,\"title\":\"Город\",\"type\":\"text\",\"placeholder\":\"Москва\",\"required\":true,\"visible\":true,\"submitOnChange\":true,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":24,\"title\":\"Серия прав\",\"type\":\"text\",\"placeholder\":\"24НВ\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":25,\"title\":\"Номер прав\",\"type\":\"text\",\"placeholder\":\"123456\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":4,\"title\":\"Дата выдачи прав\",\"type\":\"date\",\"placeholder\":\"20.04.2016\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":16,\"title\":\"Права действительны до\",\"type\":\"date\",\"placeholder\":\"20.03.2020\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":17,\"title\":\"Страна выдачи прав\",\"type\":\"select\",\"values\":[\"Россия\",\"Азербайджан\",\"Армения\",\"Беларусь\",\"Грузия\",\"Казахстан\",\"Киргизия\",\"Латвия\",\"Литва\",\"Молдавия\",\"Сербия\",\"Таджикистан\",\"Узбекистан\",\"Украина\",\"Эстония\"],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":1,\"appStep\":2},{\"id\":5,\"title\":\"Марка авто\",\"type\":\"select\",\"values\":[\"\",\"AC\",\"ACURA\",\"ADLER\",\"ALFA ROMEO\",\"ALPINA\",\"ALPINE\",\"AM GENERAL\",\"AMC\",\"ARIEL\",\"ARO\",\"ASIA\",\"ASTON MARTIN\",\"AUDI\",\"AUSTIN\",\"AUTOBIANCHI\",\"BAJAJ\",\"BALTIJAS DZIPS\",\"BATMOBILE\",\"BEIJING\",\"BENTLEY\",\"BERTONE\",\"BILENKIN\",\"BITTER\",\"BMW\",\"BORGWARD\",\"BRABUS\",\"BRILLIANCE\",\"BRISTOL\",\"BUFORI\",\"BUGATTI\",\"BUICK\",\"BYD\",\"BYVIN\",\"CADILLAC\",\"CALLAWAY\",\"CARBODIES\",\"CATERHAM\",\"CHANGAN\",\"CHANGFENG\",\"CHERY\",\"CHEVROLET\",\"CHRYSLER\",\"CITROEN\",\"CIZETA\",\"COGGIOLA\",\"DACIA\",\"DADI\",\"DAEWOO\",\"DAIHATSU\",\"DAIMLER\",\"DATSUN\",\"DE TOMASO\",\"DELAGE\",\"DELOREAN\",\"DERWAYS\",\"DESOTO\",\"DODGE\",\"DONGFENG\",\"DONINVEST\",\"DONKERVOORT\",\"DS\",\"E-CAR\",\"EAGLE\",\"EAGLE CARS\",\"ECOMOTORS\",\"EXCALIBUR\",\"FAW\",\"FERRARI\",\"FIAT\",\"FISKER\",\"FORD\",\"FOTON\",\"FSO\",\"FUQI\",\"GEELY\",\"GENESIS\",\"GEO\",\"GMC\",\"GONOW\",\"GORDON\",\"GP\",\"GREAT WALL\",\"HAFEI\",\"HAIMA\",\"HANOMAG\",\"HAVAL\",\"HAWTAI\",\"HINDUSTAN\",\"HISPANO-SUIZA\",\"HOLDEN\",\"HONDA\",\"HORCH\",\"HUANGHAI\",\"HUDSON\",\"HUMMER\",\"HYUNDAI\",\"INFINITI\",\"INNOCENTI\",\"INVICTA\",\"IRAN KHODRO\",\"ISDERA\",\"ISUZU\",\"JAC\",\"JAGUAR\",\"JEEP\",\"JENSEN\",\"JINBEI\",\"JMC\",\"KIA\",\"KOENIGSEGG\",\"KTM AG\",\"LADA (ВАЗ)\",\"LAMBORGHINI\",\"LANCIA\",\"LAND ROVER\",\"LANDWIND\",\"LEXUS\",\"LIEBAO MOTOR\",\"LIFAN\",\"LINCOLN\",\"LOTUS\",\"LTI\",\"LUXGEN\",\"MAHINDRA\",\"MARCOS\",\"MARLIN\",\"MARUSSIA\",\"MARUTI\",\"MASERATI\",\"MAYBACH\",\"MAZDA\",\"MCLAREN\",\"MEGA\",\"MERCEDES-BENZ\",\"MERCURY\",\"METROCAB\",\"MG\",\"MICROCAR\",\"MINELLI\",\"MINI\",\"MITSUBISHI\",\"MITSUOKA\",\"MORGAN\",\"MORRIS\",\"NISSAN\",\"NOBLE\",\"OLDSMOBILE\",\"OPEL\",\"OSCA\",\"PACKARD\",\"PAGANI\",\"PANOZ\",\"PERODUA\",\"PEUGEOT\",\"PGO\",\"PIAGGIO\",\"PLYMOUTH\",\"PONTIAC\",\"PORSCHE\",\"PREMIER\",\"PROTON\",\"PUCH\",\"PUMA\",\"QOROS\",\"QVALE\",\"RAVON\",\"RELIANT\",\"RENAISSANCE\",\"RENAULT\",\"RENAULT SAMSUNG\",\"REZVANI\",\"RIMAC\",\"ROLLS-ROYCE\",\"RONART\",\"ROVER\",\"SAAB\",\"SALEEN\",\"SANTANA\",\"SATURN\",\"SCION\",\"SEAT\",\"SHANGHAI MAPLE\",\"SHUANGHUAN\",\"SKODA\",\"SMART\",\"SOUEAST\",\"SPECTRE\",\"SPYKER\",\"SSANGYONG\",\"STEYR\",\"SUBARU\",\"SUZUKI\",\"TALBOT\",\"TATA\",\"TATRA\",\"TAZZARI\",\"TESLA\",\"THINK\",\"TIANMA\",\"TIANYE\",\"TOFAS\",\"TOYOTA\",\"TRABANT\",\"TRAMONTANA\",\"TRIUMPH\",\"TVR\",\"ULTIMA\",\"VAUXHALL\",\"VECTOR\",\"VENTURI\",\"VOLKSWAGEN\",\"VOLVO\",\"VORTEX\",\"W MOTORS\",\"WANDERER\",\"WARTBURG\",\"WESTFIELD\",\"WIESMANN\",\"WILLYS\",\"XIN KAI\",\"ZASTAVA\",\"ZENOS\",\"ZENVO\",\"ZIBAR\",\"ZOTYE\",\"ZX\",\"Ё-МОБИЛЬ\",\"АВТОКАМ\",\"БРОНТО\",\"ГАЗ\",\"ЗАЗ\",\"ЗИЛ\",\"ЗИС\",\"ИЖ\",\"КАНОНИР\",\"КОМБАТ\",\"ЛУАЗ\",\"МОСКВИЧ\",\"СМЗ\",\"ТАГАЗ\",\"УАЗ\",\"ЭКСКЛЮЗИВ\"],\"required\":true,\"visible\":true,\"submitOnChange\":true,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":6,\"title\":\"Модель авто\",\"type\":\"select\",\"values\":[],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":7,\"title\":\"Цвет авто\",\"type\":\"select\",\"values\":[\"Бежевый\",\"Белый\",\"Голубой\",\"Желтый\",\"Зеленый\",\"Коричневый\",\"Красный\",\"Оранжевый\",\"Розовый\",\"Серый\",\"Синий\",\"Фиолетовый\",\"Черный\"],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":8,\"title\":\"Год выпуска авто\",\"type\":\"select\",\"values\":[\"2019\",\"2018\",\"2017\",\"2016\",\"2015\",\"2014\",\"2013\",\"2012\",\"2011\",\"2010\",\"2009\",\"2008\",\"2007\",\"2006\",\"2005\",\"2004\",\"2003\",\"2002\",\"2001\",\"2000\",\"1999\",\"1998\",\"1997\",\"1996\",\"1995\",\"1994\",\"1993\",\"1992\",\"1991\",\"1990\"],\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":9,\"title\":\"Гос.номер авто\",\"type\":\"text\",\"placeholder\":\"А 401 ЕХ 199\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":28,\"title\":\"№ Разрешения\",\"type\":\"text\",\"placeholder\":\"11233 МСК 011223\",\"required\":false,\"visible\":false,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":37,\"title\":\"VIN\",\"type\":\"text\",\"placeholder\":\"XW8ED45J7DK000000\",\"required\":false,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":38,\"title\":\"Серия\\/номер СТС\",\"type\":\"text\",\"placeholder\":\"12 AB 123456\",\"required\":true,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":3},{\"id\":20,\"title\":\"Код приглашения от друга (если есть)\",\"type\":\"text\",\"required\":false,\"visible\":true,\"submitOnChange\":false,\"value\":\"\",\"step\":2,\"appStep\":2}]}")
        /**
         * Sample registration response: autoRegResult is an object keyed by numeric ids written as
         * strings, each holding name, ok and comment, so readers must iterate its keys rather than
         * index it as an array.
         */
        fun createExampleResponse() = JSONObject("{\n  \"autoReg\": false,\n" +
                "  \"autoRegResult\": {\n" +
                "    \"64\": {\n" +
                "      \"name\": \"Яндекс Такси\",\n" +
                "      \"ok\": true,\n" +
                "      \"comment\": \"вы уже зарегистрированы в этом парке\"\n" +
                "    },\n" +
                "    \"72\": {\n" +
                "      \"name\": \"Google Такси\",\n" +
                "      \"ok\": false,\n" +
                "      \"comment\": \"попробуйте ещё раз\"\n" +
                "    }," +
                "    \"25\": {\n" +
                "      \"name\": \"Bolt Такси\",\n" +
                "      \"ok\": true,\n" +
                "      \"comment\": \"быстрее работать\"\n" +
                "    },\n" +
                "    \"684\": {\n" +
                "      \"name\": \"Gett Такси\",\n" +
                "      \"ok\": false,\n" +
                "      \"comment\": \"регистрация прошла с ошибкой\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"comment\": \"test comment\"\n" +
                "}")
    }
}
