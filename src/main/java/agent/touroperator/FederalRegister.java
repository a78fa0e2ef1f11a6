/*
 * Looks up tour operators in the federal tourism registry website and turns each operator's card
 * page into FederalRegisterData, running the lookups off the Swing thread. For each requested
 * number, fetchData first asks TouroperatorRegistryIndex for a cached page id and opens that page
 * directly. Without an id, it runs the site search, picks the result item whose number matches,
 * follows its data-link and parses the page it reaches. analyzeTouroperatorPage reads the card's
 * label/answer paragraph pairs and groups the financial guarantee fields into FinGuarantee
 * records. Static helpers store a guarantee row in the database and merge several guarantors into
 * one comma-separated name list with a summed amount.
 */
package agent.touroperator;

import changelog.ChangelogSession;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.util.Option;
import common.base.util.StringUtils;
import common.db.Conn;
import common.swing.util.MySwingWorker;
import common.web.HtmlNavigation;
import common.web.HtmlParseException;
import common.web.WebClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import util.Curr;
import util.sql.SqlUpdate;

public class FederalRegister extends MySwingWorker<Collection<FederalRegisterSearch>> {

    private static final String RUSSIATOURISM_RU = System.getProperty("touroperator.registryUrl", "https://tourism.gov.ru");

    private static final String SEARCH_URL = RUSSIATOURISM_RU + "/reestry/reestr-turoperatorov/?query=NUMBER";
    private static final String TOUROPERATOR_URL = RUSSIATOURISM_RU + "/reestry/reestr-turoperatorov/show.php?id=";

    /**
     * Registry numbers to look up. fetchData returns one FederalRegisterSearch per element, in
     * iteration order, so a duplicated number yields a duplicated entry.
     */
    private final Collection<String> numbers;
    
    private final static String DATE = "([0-3][0-9])/([0-1][0-9])/(20\\d{2})";
    /**
     * Two uppercase Cyrillic letters, then an optional third Cyrillic letter or digit, a space and
     * six digits.
     */
    private final static Pattern NUMBER_PATTERN = Pattern.compile("[А-Я]{2}[А-Я0-9]? \\d{6}"); // РА 000651
    /**
     * Groups 1 to 3 are day, month and year. The ranges are loose, for example a day from 00 to 39
     * and a month from 00 to 19, and the year must fall in 2000 to 2099.
     */
    private final static Pattern DATE_PATTERN = Pattern.compile("^" + DATE + "$");
    /**
     * Six groups: groups 1 to 3 hold the start date and groups 4 to 6 hold the end date, as
     * parsePeriod reads them.
     */
    private final static Pattern PERIOD_PATTERN = Pattern
            .compile("с " + DATE + " по " + DATE);

    public FederalRegister(String number) {
        // Wraps the single number so that fetchData handles both constructors the same way.
        this.numbers = Collections.singleton(number);
    }

    public FederalRegister(Collection<String> numbers) {
        this.numbers = numbers;
    }

    /**
     * Вносит данные о финансовой гарантии в БД
     * @param federalRegisterNumber номер в ЕРРТ
     * @param g финансовая гарантия
     * @param contractor код агента, к которому относится гарантия
     * @throws SQLException 
     */
    public static void insertFinancialGuarantee(String federalRegisterNumber, 
            FederalRegisterData.FinGuarantee g, int contractor, ChangelogSession session, Conn conn) throws SQLException {
        // Builds one insert row per guarantee: each FinGuarantee field goes to its own column, and
        // contractor ties the row to an agent.
        SqlUpdate u = new SqlUpdate("touroperator_financial_guarantees", conn);
        u.setChangelogSession(session);
        u.set("federal_register_number", federalRegisterNumber);
        u.set("contract_number", g.contractNumber);
        u.set("contract_date", g.contractDate);
        u.set("contract_from_date", g.contractFrom);
        u.set("contract_until_date", g.contractUntil);
        u.set("organization_name", g.organizationName);
        u.set("organization_address", g.organizationAddress);
        u.set("organization_legal_address", g.organizationLegalAddress);
        u.set("amount", g.amount);
        u.set("contractor", contractor);
        u.insert();
    }
    
    @Override
    protected Collection<FederalRegisterSearch> doInBackground() throws Exception {
        return fetchData();
    }

    /**
     * An IOException for one number marks only that number GetFailure and the loop goes on. The
     * finally block disconnects the client even if a runtime exception ends the loop.
     */
    private Collection<FederalRegisterSearch> fetchData() {
        List<FederalRegisterSearch> res 
                = Lists.newArrayListWithCapacity(numbers.size());
        WebClient w = new WebClient("", "UTF-8");
        try {
            // The cache is read once for the whole batch. Numbers missing from the map take the
            // search path below.
            Map<String, String> ids = TouroperatorRegistryIndex.SELF.ids(numbers);
            for (String number : numbers) {
                FederalRegisterSearch s = new FederalRegisterSearch();
                try {
                    if (ids.containsKey(number)) {
                        String url = getTouroperatorPageUrl(ids.get(number));
                        // The check phrase is the same registry-number label that
                        // analyzeTouroperatorPage looks for on the card.
                        String html = w.getWithCheckPhrase(url, "Реестровый номер");
                        // Retries once on a null or empty page. A second null or empty page finds no
                        // card block and ends as NumberNotFound.
                        if (Strings.isNullOrEmpty(html)) {
                            // пробуем ещё раз
                            html = w.getWithCheckPhrase(url, "Реестровый номер");
                        }
                        analyzeTouroperatorPage(Strings.nullToEmpty(html), s);
                    } else {
                        String html = w.getString(getSearchUrl(number));
                        // Only an exactly empty search page counts as NoHTML. Any other text goes
                        // on to be analysed.
                        if ("".equals(html)) {
                            s.setResult(FederalRegisterSearch.Result.NoHTML);
                        } else {
                            analyzeSearchResultHtml(html, number, s, w);
                        }
                    }
                } catch (IOException ex) {
                    s.setResult(FederalRegisterSearch.Result.GetFailure);
                }
                res.add(s);
            }
        } finally {
            w.disconnect();
        }
        return res;
    }

    public static String getSearchUrl(String number) {
        // Literal substitution of the placeholder: "РА 000651" gives ".../?query=РА 000651".
        return SEARCH_URL.replace("NUMBER", number);
    }

    public static String getTouroperatorPageUrl(String id) {
        return TOUROPERATOR_URL + id;
    }

    /**
     * Проверка результата запроса на поиск - если веб-страница 
     * содержит нужные нам данные - она будет распарсена, 
     * если найдена ссылка на страницу туроператора - 
     * будет сделан ещё один запрос. only called from fetchData. 
     * @throws IOException 
     */
    private void analyzeSearchResultHtml(String html, String number, FederalRegisterSearch s,
            WebClient w) throws IOException { 
        // A "result-block" marker means this is a search listing. Without it, the html is treated
        // directly as an operator card page.
        int block = html.indexOf("result-block");
        if (block != -1) {
            /* В <div class="result-block" ...
             * ищем дочерние <div class="result-item reestr-item"
             * нужно сличить номер из запроса с номером, содержащимся в дочернем теге <p
             * Номер содержится в теге <p> дочернего тега <div></div> тега <div class="result-item reestr-item" data-link=
             */
            try {
                // Starts from the element that encloses the marker position, and its div children
                // are the candidate result items.
                HtmlNavigation nav = new HtmlNavigation(html, block).enclosing();
                HtmlNavigation resultItem = null;
                // Stops at the first child div that passes the class, child-count and number
                // checks. Any parse failure jumps to the catch below.
                for (int i = 0, cnt = nav.getChildCount("div"); i < cnt && resultItem == null; ++i) {
                    resultItem = nav.child(i, "div").testAttr("class", "result-item reestr-item").numberOfChildren(3);
                    if (!checkNumber(number, resultItem)) {
                        resultItem = null;
                    }
                }
                if (resultItem != null) { // результат поиска запроса с оригинальным номером
                    Option<String> ref = resultItem.attr("data-link");
                    if (ref.defined()) { // искомый результат
                        String link = ref.value();
                        html = Strings.nullToEmpty(w.getWithCheckPhrase(RUSSIATOURISM_RU + link, "Реестровый номер"));
                        // The followed page is analysed by the same method. A card page has no
                        // result-block, so that call goes straight to the page parse.
                        analyzeSearchResultHtml(html, number, s, w);
                    } else {
                        s.setResult(FederalRegisterSearch.Result.NumberNotFound);
                    }
                } else {
                    s.setResult(FederalRegisterSearch.Result.NumberNotFound);
                }
            } catch (HtmlParseException ex) {
                s.setResult(FederalRegisterSearch.Result.NumberNotFound);
            }
        }
        // Runs on every path. A listing page without card-info-block ends as NumberNotFound, and a
        // page that has it replaces any result set above.
        analyzeTouroperatorPage(html, s);
    }

    /**
     * @param number номер, которым делался запрос
     * @param block тег <div class="result-item reestr-item"
     * @return true если номер сошёлся
     * @throws HtmlParseException 
     */
    private boolean checkNumber(String number, HtmlNavigation block) throws HtmlParseException {
        // Reads the first p inside the item's first div. Its text must end with a space and the
        // requested number, with at least one character before it, for example "X РА 000651". The
        // number is used as a regex.
        HtmlNavigation num = block.child(0, "div").child(0).is("p");
        return num.getString().matches(".+ " + number);
    }
    
    
    /**
     * Разбор страницы туроператора
     * @param s FederalRegisterSearch result and data fetch
     */
    private void analyzeTouroperatorPage(String html, FederalRegisterSearch s) {
        // Without the card marker no data is set, and the search is marked NumberNotFound.
        int block = html.indexOf("card-info-block");
        if (block == -1) {
            s.setResult(FederalRegisterSearch.Result.NumberNotFound);
            return;
        }
        Source source = new Source(html);
        // If no enclosing div is found, s is left untouched.
        Element res = source.getEnclosingElement(block, "div");
        if (res != null) {
            // Labels missing from the page leave these fields as empty strings rather than null.
            String number = "", inn = "", address = "", legalName = "", legalFullName = "",
                    legalAddress = "", means = "", contractNumber = "", website = "";
            Date contractDate = null, contractFrom = null, contractUntil = null;
            String organizationName = "", organizationAddress = "", organizationLegalAddress = "";
            BigDecimal amount = null;
            List<FederalRegisterData.FinGuarantee> finGuarantees = Lists.newArrayList();
            // Only grandchildren with exactly two child elements, both p, are read: the first
            // holds the label and the second the answer.
            for (Element c1 : res.getChildElements()) {
                for (Element c2 : c1.getChildElements()) {
                    if (c2.getChildElements().size() == 2) {
                        Element pfq = c2.getChildElements().get(0);
                        Element pan = c2.getChildElements().get(1); // p for answer
                        if ("p".equals(pfq.getName()) && "p".equals(pan.getName())) {
                            String fq = pfq.getTextExtractor().toString().trim();
                            String answer = pan.getTextExtractor().toString().trim();
                            // Labels are matched by prefix in this order. The specific address
                            // labels are tested before the bare "Адрес" so that it does not
                            // capture them.
                            if (fq.startsWith("Реестровый номер")) {
                                number = StringUtils.normalize(answer);
                                // A normalized number that does not fit NUMBER_PATTERN aborts the
                                // parse with NumberCheckingError and no data.
                                if (!checkNumber(number)) {
                                    s.setResult(FederalRegisterSearch.Result.NumberCheckingError);
                                    return;
                                }
                            } else if (fq.startsWith("Сокращенное наименование")) {
                                legalName = answer;
                            } else if (fq.startsWith("Полное наименование")) {
                                legalFullName = answer;
                            } else if (fq.startsWith("Адрес (место нахождения) организации, предоставившей финансовое обеспечение")) {
                                organizationLegalAddress = handleAddress(answer); 
                            } else if (fq.startsWith("Почтовый адрес организации, предоставившей финансовое обеспечение")) {
                                organizationAddress = handleAddress(answer);
                            } else if (fq.startsWith("Адреса обособленных подразделений туроператора, осуществляющих туроператорскую деятельность")) {
                                legalAddress = handleAddress(answer);
                            } else if (fq.startsWith("Адрес")) {
                                address = handleAddress(answer);
                            } else if (fq.startsWith("ИНН")) {
                                inn = answer;
                            } else if (fq.startsWith("Сайт")) {
                                website = answer;
                            } else if (fq.startsWith("Способ финансового обеспечения")) {
                                if (!contractNumber.isEmpty()) {
                                    finGuarantees.add(new FederalRegisterData.FinGuarantee(
                                            means, contractNumber, contractDate, contractFrom, contractUntil, amount, 
                                            organizationName, organizationAddress, organizationLegalAddress));
                                }
                                contractNumber = "";
                                means = answer;
                            } else if (fq.startsWith("Размер финансового обеспечения")) {
                                amount = Curr.parseCurrencyString(answer);
                            } else if (fq.startsWith("Наименование организации, предоставившей финансовое обеспечение")) {
                                organizationName = answer;
                            } else if (fq.startsWith("Документ")) {
                                // The answer is split at the first "от ": "№ 12 от 28/01/2016"
                                // gives contract number "№ 12" and the date 28 Jan 2016. Without
                                // "от " the contract number stays empty and the block is not
                                // stored.
                                int ofs = answer.indexOf("от ");
                                if (ofs != -1) {
                                    contractNumber = answer.substring(0, ofs).trim();
                                    contractDate = parseDate(answer.substring(ofs + 3).trim());
                                }
                            } else if (fq.startsWith("Срок действия финансового обеспечения")) {
                                // Both dates are null when the text holds no "с … по …" period.
                                Date[] p = parsePeriod(answer);
                                contractFrom = p[0];
                                contractUntil = p[1];
                            }
                        }
                    }
                }
            }
            // Stores the block still open when the card ends, since only a following means label
            // would flush it.
            if (!contractNumber.isEmpty()) {
                // add last fin garantee data
                finGuarantees.add(new FederalRegisterData.FinGuarantee(
                        means, contractNumber, contractDate, contractFrom, contractUntil, amount,
                        organizationName, organizationAddress, organizationLegalAddress));
            }
            // Data is set with an OK result even when the card lists no guarantees.
            s.setData(new FederalRegisterData(number, legalName, legalFullName, address, 
                    legalAddress, inn, website, finGuarantees));
            s.setResult(FederalRegisterSearch.Result.OK);
        }
    }
    
    /**
     * One guarantor and its whole-number amount, as input to consolidate.
     */
    static public class ConsolidationValues {
        public final String organizationName;
        public final int amount;

        public ConsolidationValues(String organizationName, int amount) {
            this.organizationName = organizationName;
            this.amount = amount;
        }
    }
    
    /**
     * Output of consolidate: the guarantor names joined with ", " and the sum of their amounts.
     */
    static public class Consolidated {
        public final String organizationNames; // финансовое обеспечение, предоставленное не одним, а несколькими учреждениями.
        public final int totalAmount;

        public Consolidated(String organizationNames, int totalAmount) {
            this.organizationNames = organizationNames;
            this.totalAmount = totalAmount;
        }
    }
    
    /**
     * With no quote, or a quote only as the last character, the whole name is returned. With one
     * quote, the rest after it is returned. With two, or four or more, the text between the first
     * two quotes is returned. With exactly three quotes and the third not last, the text between
     * the second and third is returned, so JSC "Bank "North" gives North.
     */
    private static String extractOrganizationName(String organizationName) {
        // оригинальное имя находится в кавычках, например: "Название" (АО), Союз "Название"
        int p1 = organizationName.indexOf("\"");
        if (p1 != -1 && p1 < organizationName.length() - 1) {
            int p2 = organizationName.indexOf("\"", p1 + 1);
            if (p2 != -1) {
                if (p2 < organizationName.length() - 1) {
                    int p3 = organizationName.indexOf("\"", p2 + 1);
                    // The inner pair is taken only when no fourth quote follows the third.
                    if (p3 != -1 && (p3 >= organizationName.length() - 1 || organizationName.indexOf("\"", p3 + 1) == -1)) {
                        return organizationName.substring(p2 + 1, p3);
                    } 
                }
                return organizationName.substring(p1 + 1, p2);
            }
            return organizationName.substring(p1 + 1);
        }
        return organizationName;
    }
    
    /**
     * An empty list gives ("", 0). Names keep list order, and each is reduced to its quoted part
     * first.
     */
    public static Consolidated consolidate(List<ConsolidationValues> vs) {
        StringBuilder names = new StringBuilder();
        int amount = 0;
        for (ConsolidationValues v : vs) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(extractOrganizationName(v.organizationName));
            amount += v.amount;
        }
        return new Consolidated(names.toString(), amount);
    }
    
    /**
     * Splits on commas, drops empty pieces, trims and rejoins with ", ". It then strips one
     * trailing period and cuts at the first double quote, so " 1 Main St ,, Town." becomes "1 Main
     * St, Town".
     */
    private String handleAddress(String address) {
        if (address == null || "".equals(address)) {
            return "";
        } else {
            Iterable<String> elts = Splitter.on(',').omitEmptyStrings().trimResults().split(address);
            String res = Joiner.on(", ").join(elts);
            if (res.endsWith(".")) {
                res =  res.substring(0, res.length() - 1);
            }
            int pos = res.indexOf("\"");
            if (pos != -1) {
                res = res.substring(0, pos);
            }
            return res;
        }
    }

    /**
     * Срок действия финансового обеспечения
     * с 09/01/2016 по 08/02/2017
     * @return Date[2]
     */
    private Date[] parsePeriod(String text) {
        Date[] dd = {null, null};
        Matcher m = PERIOD_PATTERN.matcher(text);
        // find looks for the period anywhere in the text. "с 09/01/2016 по 08/02/2017" gives 9 Jan
        // 2016 and 8 Feb 2017, passed to DateUtils.date as day, month, year.
        if (m.find()) {
            dd[0] = DateUtils.date(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            dd[1] = DateUtils.date(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        }
        return dd;
    }
    
    // дата в формате дд/мм/гггг, например 28/01/2016
    private Date parseDate(String text) {
        // DATE_PATTERN is anchored, so the whole text must be the date: "28/01/2016" parses, while
        // "28/01/2016 г." returns null.
        Matcher m = DATE_PATTERN.matcher(text);
        if (m.find()) {
            return DateUtils.date(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else {
            return null;
        }
    }
        
    private boolean checkNumber(String number) {
        // The whole string must match, so extra text before or after the number fails the check.
        return NUMBER_PATTERN.matcher(number).matches();
    }
}
