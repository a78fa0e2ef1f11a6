-- Tables that FederalRegister.insertFinancialGuarantee writes (PostgreSQL, MariaDB, H2).
CREATE TABLE touroperator_financial_guarantees (
    federal_register_number VARCHAR(20) NOT NULL,
    contract_number VARCHAR(255),
    contract_date DATE,
    contract_from_date DATE,
    contract_until_date DATE,
    organization_name VARCHAR(1000),
    organization_address VARCHAR(1000),
    organization_legal_address VARCHAR(1000),
    amount DECIMAL(18, 2),
    contractor INTEGER NOT NULL
);

CREATE TABLE changelog (
    user_name VARCHAR(255) NOT NULL,
    table_name VARCHAR(255) NOT NULL,
    action VARCHAR(20) NOT NULL,
    changed_at TIMESTAMP NOT NULL
);
