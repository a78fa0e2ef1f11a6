/*
 * Holds the outcome of looking up one number: a Result, plus data that FederalRegister sets only
 * together with OK.
 */
package agent.touroperator;

/**
 * Класс результата запроса для получения реестровой информации 
 * для одного туроператора
 * See FederalRegister.fetchData
 */
public class FederalRegisterSearch {
    public enum Result {GetFailure, NoHTML, NumberNotFound, NumberCheckingError, OK}

    private Result result;
    /**
     * Null unless the card page parsed successfully.
     */
    private FederalRegisterData data;

    public FederalRegisterSearch() {
    }

    public void setData(FederalRegisterData data) {
        this.data = data;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public FederalRegisterData getData() {
        return data;
    }

    public Result getResult() {
        return result;
    }
}
