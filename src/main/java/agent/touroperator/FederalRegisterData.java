/*
 * Holds one operator's card as read by FederalRegister.analyzeTouroperatorPage: its registry
 * number, names, addresses, tax number and website, plus its financial guarantees in page order.
 */
package agent.touroperator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Структура данных, полученных по результатам запроса в  FederalRegisterSearch
 */
public class FederalRegisterData {

    /**
     * These are empty strings when the card lacks the matching label, as analyzeTouroperatorPage
     * fills them.
     */
    public final String number, legalName, legalFullName, address, legalAddress, inn, website;
    public final List<FinGuarantee> guarantees;

    /**
     * One financial guarantee block from the card. Its dates and amount may be null when absent or
     * unparsable.
     */
    public static class FinGuarantee {
        public final String means, contractNumber, organizationName, organizationAddress, organizationLegalAddress;
        public final Date contractDate, contractFrom, contractUntil; 
        public final BigDecimal amount;

        public FinGuarantee(String means, String contractNumber, Date contractDate, Date contractFrom, Date contractUntil, 
                BigDecimal amount, String organizationName, String organizationAddress, String organizationLegalAddress) {
            this.means = means;
            this.contractNumber = contractNumber;
            this.contractDate = contractDate;
            this.contractFrom = contractFrom;
            this.contractUntil = contractUntil;
            this.amount = amount;
            this.organizationName = organizationName;
            this.organizationAddress = organizationAddress;
            this.organizationLegalAddress = organizationLegalAddress;
        }
        
    }
    
    public FederalRegisterData(String number, String legalName, String legalFullName, String address, 
            String legalAddress, String inn, String website, List<FinGuarantee> guarantees) {
        this.number = number;
        this.address = address;
        this.legalName = legalName;
        this.legalFullName = legalFullName;
        this.legalAddress = legalAddress;
        this.inn = inn;
        this.website = website;
        this.guarantees = guarantees;
    }
}
