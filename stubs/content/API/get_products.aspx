{"products": [{"productID": "sample_monthly", "name": "The Sample Daily, monthly"}]}
