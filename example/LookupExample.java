/*
 * What a caller writes: refresh the index cache, then look up the registry numbers given on the
 * command line and print each result, the card and its guarantees.
 */
import agent.touroperator.FederalRegister;
import agent.touroperator.FederalRegisterData;
import agent.touroperator.FederalRegisterSearch;
import agent.touroperator.TouroperatorRegistryIndex;

import java.util.Arrays;
import java.util.Iterator;

public class LookupExample {

    public static void main(String[] args) throws Exception {
        // The index is refreshed before any lookup so that a number can reach its card through the
        // cached index; FederalRegisterTest polls for the index file after this call returns, so
        // the file may appear later.
        TouroperatorRegistryIndex.SELF.checkCached();
        FederalRegister register = new FederalRegister(Arrays.asList(args));
        register.execute();
        // Results are matched to the arguments by position: the test shows one search per number,
        // in input order, so each next() keeps step with the loop.
        Iterator<String> numbers = Arrays.asList(args).iterator();
        for (FederalRegisterSearch s : register.get()) {
            System.out.println(numbers.next() + ": " + s.getResult());
            FederalRegisterData d = s.getData();
            // Data is read only for OK results, because every failed search in the tests carries
            // null data.
            if (s.getResult() == FederalRegisterSearch.Result.OK) {
                System.out.println("  " + d.number + " | " + d.legalName + " | " + d.legalFullName + " | ИНН " + d.inn
                        + " | " + d.website + " | " + d.address + " | " + d.legalAddress);
                // Guarantee dates and amount can be null, as in a bank guarantee with no period,
                // and they then print as "null".
                for (FederalRegisterData.FinGuarantee g : d.guarantees) {
                    System.out.println("  " + g.means + " " + g.contractNumber + " от " + g.contractDate + ", "
                            + g.contractFrom + " – " + g.contractUntil + ", " + g.amount + ", " + g.organizationName
                            + ", " + g.organizationAddress + ", " + g.organizationLegalAddress);
                }
            }
        }
    }
}
