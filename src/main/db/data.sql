-- The bundled lesson database. The build turns this file into the asset data.jpg with sqlite3.
-- ContentHead holds what DBHelper.migrateContentHead computes from Content.
CREATE TABLE tblPackageGroup (ID INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE tblSubPackage (ID INTEGER PRIMARY KEY, PackageGroupID INTEGER NOT NULL REFERENCES tblPackageGroup (ID), Title TEXT NOT NULL);
CREATE TABLE tblDetail (ID INTEGER PRIMARY KEY, SubPackageID INTEGER NOT NULL REFERENCES tblSubPackage (ID), Title TEXT NOT NULL, Content TEXT NOT NULL, ContentHead TEXT NOT NULL, Favorite INTEGER NOT NULL DEFAULT 0);

INSERT INTO tblPackageGroup VALUES (1, 'Everyday English'), (2, 'Travel English');
INSERT INTO tblSubPackage VALUES (1, 1, 'Greetings'), (2, 1, 'Shopping'), (3, 1, 'Eating Out'), (4, 2, 'At the Airport'), (5, 2, 'At the Hotel');

INSERT INTO tblDetail (ID, SubPackageID, Title, Content, ContentHead) VALUES
(1, 1, 'Greeting a Friend',
 '<h1>Greeting a Friend</h1><p>Say hello to a friend you meet in the street, and ask how they are.</p><p><a href="javascript:SetURL(''greeting.wav'')">Hi, how are you?</a></p>',
 'Say hello to a friend you meet in the street, and ask how they are.' || char(10) || 'Hi, how are you?'),
(2, 1, 'Introducing Yourself',
 '<h1>Introducing Yourself</h1><p>Tell someone your name and where you come from when you meet for the first time.</p><p><a href="javascript:SetURL(''introduce.wav'')">Nice to meet you. My name is Anna.</a></p>',
 'Tell someone your name and where you come from when you meet for the first time.' || char(10) || 'Nice to meet you. My name is Anna.'),
(3, 1, 'Saying Goodbye',
 '<h1>Saying Goodbye</h1><p>Close a conversation politely, and say when you hope to see the other person again.</p><p><a href="javascript:SetURL(''goodbye.wav'')">It was nice talking to you. See you soon!</a></p>',
 'Close a conversation politely, and say when you hope to see the other person again.' || char(10) || 'It was nice talking to you. See you soon!'),
(4, 2, 'Buying Groceries',
 '<h1>Buying Groceries</h1><p>Find what you need in a supermarket and ask a member of staff for help.</p><p><a href="javascript:SetURL(''groceries.wav'')">Excuse me, where can I find the bread?</a></p>',
 'Find what you need in a supermarket and ask a member of staff for help.' || char(10) || 'Excuse me, where can I find the bread?'),
(5, 2, 'Asking the Price',
 '<h1>Asking the Price</h1><p>Ask what something costs and whether there is a cheaper one.</p><p><a href="javascript:SetURL(''price.wav'')">How much is this coat?</a></p>',
 'Ask what something costs and whether there is a cheaper one.' || char(10) || 'How much is this coat?'),
(6, 2, 'Paying by Card',
 '<h1>Paying by Card</h1><p>Ask whether you can pay by card, and answer the questions at the till.</p><p><a href="javascript:SetURL(''card.wav'')">Can I pay by card, please?</a></p>',
 'Ask whether you can pay by card, and answer the questions at the till.' || char(10) || 'Can I pay by card, please?'),
(7, 3, 'Ordering Coffee',
 '<h1>Ordering Coffee</h1><p>Order a drink at a cafe counter: the size, the milk and whether to take it away.</p><p><a href="javascript:SetURL(''coffee.wav'')">A large white coffee to take away, please.</a></p>',
 'Order a drink at a cafe counter: the size, the milk and whether to take it away.' || char(10) || 'A large white coffee to take away, please.'),
(8, 3, 'Booking a Table',
 '<h1>Booking a Table</h1><p>Book a table at a restaurant by phone: the day, the time and the number of people.</p><p><a href="javascript:SetURL(''table.wav'')">I would like to book a table for four at eight o''clock.</a></p>',
 'Book a table at a restaurant by phone: the day, the time and the number of people.' || char(10) || 'I would like to book a table for four at eight o''clock.'),
(9, 4, 'Checking In',
 '<h1>Checking In</h1><p>Check in for a flight at the airport desk. The agent asks for your passport, asks whether you packed your bags yourself, whether you have any liquids or sharp items in your hand luggage, and whether you would like a window or an aisle seat. Listen to the questions, then answer each one in a short and polite sentence.</p><p><a href="javascript:SetURL(''checkin.wav'')">Here is my passport. A window seat, please.</a></p>',
 'Check in for a flight at the airport desk. The agent asks for your passport, asks whether you packed your bags yourself, whether you have any liquids or sharp items in your hand luggage, and whether you would like a window or an aisle seat. Listen to...'),
(10, 4, 'Boarding the Plane',
 '<h1>Boarding the Plane</h1><p>Follow the announcements at the gate and show your boarding pass.</p><p><a href="javascript:SetURL(''boarding.wav'')">Flight 207 is now boarding at gate 12.</a></p>',
 'Follow the announcements at the gate and show your boarding pass.' || char(10) || 'Flight 207 is now boarding at gate 12.'),
(11, 5, 'Asking for Directions',
 '<h1>Asking for Directions</h1><p>Ask the hotel receptionist how to get to a place in town, and understand the answer.</p><p><a href="javascript:SetURL(''directions.wav'')">Could you tell me the way to the station?</a></p>',
 'Ask the hotel receptionist how to get to a place in town, and understand the answer.' || char(10) || 'Could you tell me the way to the station?'),
(12, 5, 'Taking a Taxi',
 '<h1>Taking a Taxi</h1><p>Ask the hotel to call a taxi and tell the driver where you want to go.</p><p><a href="javascript:SetURL(''taxi.wav'')">Could you call me a taxi to the airport, please?</a></p>',
 'Ask the hotel to call a taxi and tell the driver where you want to go.' || char(10) || 'Could you call me a taxi to the airport, please?');
