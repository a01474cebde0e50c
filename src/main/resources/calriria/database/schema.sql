CREATE TABLE IF NOT EXISTS EmployeeT (
    Emp_ID INTEGER PRIMARY KEY,
    First_Name TEXT NOT NULL,
    Role TEXT,
    Profile_Pic BLOB,
    Mobile_No TEXT NOT NULL UNIQUE,
    Password TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS LicenseT (
    licenseKey TEXT,
    licenseHash TEXT,
    serverSignature TEXT,
    isActive INTEGER,
    maxGoats INTEGER,
    issuedTo TEXT,
    activatedOn TEXT,
    checksum TEXT
);

CREATE TABLE IF NOT EXISTS OrganisationT (
    Org_ID INTEGER PRIMARY KEY,
    Org_Name TEXT NOT NULL,
    Address TEXT,
    Contact_Number TEXT,
    Email TEXT,
    Website TEXT,
    Logo BLOB,
    Founded_Year TEXT,
    Slogan TEXT
);

CREATE TABLE IF NOT EXISTS FlocksT (
    Flock_ID INTEGER PRIMARY KEY,
    Flock_Name TEXT NOT NULL,
    Description TEXT,
    Location TEXT
);

CREATE TABLE IF NOT EXISTS BreedsT (
    Breed_ID INTEGER PRIMARY KEY,
    Breed_Name TEXT NOT NULL,
    Description TEXT,
    Origin TEXT
);

CREATE TABLE IF NOT EXISTS SuppliersT (
    Supplier_ID INTEGER PRIMARY KEY,
    Supplier_Name TEXT NOT NULL UNIQUE,
    Telephone TEXT,
    Email TEXT,
    Physical_Address TEXT,
    Notes TEXT
);

CREATE TABLE IF NOT EXISTS StockT (
    Stock_ID INTEGER PRIMARY KEY,
    Stock_Date TEXT,
    Feed_Name TEXT,
    Feed_Quantity REAL,
    Description TEXT,
    Nutritional_Value TEXT,
    Notes TEXT
);

CREATE TABLE IF NOT EXISTS TransactionsT (
    Transaction_ID INTEGER PRIMARY KEY,
    Transaction_Date TEXT,
    Transaction_Type TEXT,
    Item_Type TEXT,
    Item_Description TEXT,
    Unit_Price REAL,
    Quantity REAL,
    Total_Price REAL,
    Amount_Paid REAL,
    Payment_Mode TEXT,
    Balance REAL,
    Buyer_Supplier INTEGER,
    Notes TEXT
);
