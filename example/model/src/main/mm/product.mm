name
price
