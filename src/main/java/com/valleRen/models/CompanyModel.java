package com.valleRen.models;

// Only the element type of LoginController.companyList, which the code never fills: the companies are listed as Company.
public class CompanyModel {
}
