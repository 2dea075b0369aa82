{
 "data": {
  "birthday": [
   "Happy Birthday!",
   "Have a wonderful day",
   "Another year of adventures",
   "Cake first, then wishes"
  ],
  "christmas": [
   "Merry Christmas!",
   "Joy to you this season",
   "Warm wishes by the fire"
  ],
  "newyear": [
   "Happy New Year!",
   "Here's to new beginnings"
  ],
  "valentine": [
   "Be my Valentine",
   "You make my heart smile"
  ],
  "mothersday": [
   "Happy Mother's Day!",
   "For the best mum"
  ],
  "thanks": [
   "Thank you!",
   "Grateful for you"
  ],
  "timestamp": "1"
 }
}
